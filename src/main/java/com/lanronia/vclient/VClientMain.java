/*
 * Keeps a list of remote server connection entries in SharedPreferences and lets the user add,
 * edit and delete them in an inline editor panel. It also opens a ClientSession whose frames are
 * painted into a bitmap that canvasView displays. Three panels share the window: mainLayout holds
 * the list, editLayout the editor and canvasLayout the live view, and the code switches their
 * visibility in step with the editing flag and the session field. Touch input on the live view
 * goes through onTouchEvent, which detects two-finger pinches for zoom and full screen and passes
 * other events to a GestureDetector. Across a configuration change the session is kept alive:
 * onRetainNonConfigurationInstance marks it, closeSession spares it and onCreate reattaches it.
 * Title text and alerts are posted through a Handler, so a session running on another thread can
 * update them.
 */
package com.lanronia.vclient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.painting.Painter;

import java.util.ArrayList;

public class VClientMain extends ListActivity {
	/**
	 * Item ids shared by the options, list and live-view context menus. onContextItemSelected
	 * dispatches on them in one switch, so they must stay distinct; MENU_EDIT and MENU_DELETE have
	 * no case of their own and are handled in the default branch, which reads the list position.
	 */
	private final int MENU_EDIT 	= 0;
	private final int MENU_DELETE 	= 1;
	private final int MENU_ADD 	= 2;
	private final int MENU_PTZ 	= 3;
	private final int MENU_FULL_SCREEN= 4;
	private final int MENU_LIMIT_SIZE = 5;
	private final int MENU_INPUTS 	= 6;
	private final int MENU_OUTPUTS 	= 7;
	private final int MENU_OPEN 	= 8;
	private final int MENU_RETURN	= 9;
	private final int MENU_OPTIONS	= 10;
	private final int MENU_CLOSE 	= 11;
	
	/**
	 * Starts at 5 and is replaced by the system's scaled touch slop in updateLayoutDimensions. A
	 * pinch starts only when the fingers are more than touchSlop apart, and it takes a step only
	 * when their spacing changes by more than twice touchSlop.
	 */
	public static int touchSlop = 5;
	/** Pixels that the remote picture must leave free on each axis before panning is offered. */
	public static int panMargin = 10;
	
	/**
	 * True while editLayout is shown; onCreateOptionsMenu and the back key check it.
	 */
	private boolean editing;
	private Menu optionsMenu;
	View mainLayout;
	private View editLayout;
	private ListView serverListView;
	ArrayList<ConnectionSettings> servers;
	ItemAdapter serverAdapter;
	/**
	 * The entry being edited, opened or deleted. saveServer writes the editor fields into this
	 * object, and MENU_ADD adds it to the adapter before the editor opens.
	 */
	ConnectionSettings selectedServer;
	
	private EditText nameEdit;
	private EditText hostEdit;
	private EditText portEdit;
	private EditText usernameEdit;
	private EditText passwordEdit;
	
	private Button saveButton;
	private Button cancelButton;
	LinearLayout canvasLayout;
	VideoPreview canvasView;
	/**
	 * Set by showEditor. When it is set, saveServer writes the entry even if nothing changed, and
	 * the back key saves it without asking.
	 */
	private boolean addingNew;
	String titleText;
	public Painter graphics;
	/**
	 * List position of the opened server, handed across a configuration change in
	 * session.selectedIndex.
	 */
	int selectedIndex;
	String pendingLabel;
	String pendingDetail;
	ClientSession session;
	/**
	 * Set to this in onCreate and given to the session as mainActivity.
	 */
	VClientMain activity;
	
	public int canvasWidth;
	public int canvasHeight;
	public int screenWidth;
	public int screenHeight;
	
	GestureDetector gestureDetector;
	
	Handler handler = new Handler();
	/**
	 * The bar heights and content edges are measured in updateLayoutDimensions and used to work
	 * out the canvas size.
	 */
	int statusBarHeight = 0;
	int titleBarHeight = 0;
	int contentTop = 0;
	private int contentBottom = 0;
	private int titleBarHeightRes = 0;
	private Runnable alertTask = new ShowAlertTask(this);
	public int viewOp = 0;
	public int pendingFlag = 0;
	public boolean ready = false;
	Runnable titleTask = new TitleUpdateTask(this);
	PointF touchDown = new PointF(); 
    PointF lastTouch = new PointF();
	/**
	 * Finger spacing when the pinch started and at its latest move; handleZoomRelease compares
	 * them.
	 */
	float startDist = 1.0f;
	float newDist = 1.0f;
	/**
	 * 0 means idle, 1 means one finger is down and 2 means a pinch is in progress.
	 */
	int touchMode = 0;
	/**
	 * Upper limit on the usable landscape height for onCreate's full-screen mode. For example, a
	 * medium-density screen 480 px high with a 40 px title bar leaves 480 - 25 - 40 = 415, which
	 * is below 576, so the window goes full screen in landscape.
	 */
	private final int fullScreenMaxHeight = 576;
	
	TextView titleView = null;
	/**
	 * The layout's own title bar. When it is hidden, the context menu gains a close item and the
	 * back key opens the menu instead of navigating.
	 */
	public LinearLayout titleBarLayout = null;
	private boolean fullScreenMode = false;
	public int pendingState = 0;
	
	/** 
	 * Determine the space between the first two fingers 
	 */
	private static float spacing(MotionEvent event) 
	{
		// Returns 0 for a null event or a single pointer, so ACTION_POINTER_DOWN never starts a
		// pinch without a second finger. For pointers at (100,200) and (400,600) the offsets are
		// -300 and -400 and the result is 500.
		float spacing = 0.0f;
		
	    if (event != null && event.getPointerCount() > 1) 
	    {
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        spacing = FloatMath.sqrt(x * x + y * y);
	    }
	    
	    return spacing;
	}
	
	private void setCheckBoxChecked(int id, boolean flag) {
		CheckBox view = (CheckBox)findViewById(id);
		if (view != null) view.setChecked(flag);
	}	
	
	/**
	 * Opens the connection to the server at the given list position.
	 */
	static void openServer(VClientMain main, int index) {
		// Every open gets a fresh session. The bitmap is sized from canvasWidth and canvasHeight
		// as the layout listener last left them.
		main.selectedIndex = index;
		main.selectedServer = (ConnectionSettings)main.serverAdapter.getItem(index);
		main.session = new ClientSession();
		main.createFrameBitmap(main.canvasWidth, main.canvasHeight);
		// The activity and settings are set before start() so the session has them from the
		// beginning; retryCount and initialIconMode are reset for each new connection.
		main.session.mainActivity = main.activity;
		main.session.settings = main.selectedServer;
		main.session.retryCount = 0;
		main.session.initialIconMode = true;
		main.mainLayout.setVisibility(View.GONE);
		main.canvasLayout.setVisibility(View.VISIBLE);
		main.session.start();
	}
	
	/**
	 * Measures the drawing area left below the status and title bars.
	 */
	static void updateLayoutDimensions(VClientMain main, View view) {
		// Nothing is measured when view is null, so the previous canvas size stays in effect.
		if (view != null) {
			Rect rect = new Rect();
			view.getWindowVisibleDisplayFrame(rect);
			int viewHeight = view.getHeight();
			main.statusBarHeight = rect.top;
			// The content root's top is used when it exists; otherwise the given view's top is
			// used.
			if (!main.updateContentTop(main.findViewById(android.R.id.content))) {
				main.updateContentTop(view);
			}
			// With no content offset the title bar is taken to be 0 high.
			if (main.contentTop > 0) {
				main.titleBarHeight = main.contentTop - main.statusBarHeight;
			} else {
				main.titleBarHeight = 0;
			}
			main.canvasWidth = main.screenWidth;
			main.canvasHeight = main.screenHeight;
			// For example, a screen 800 high with a 25 px status bar and no title bar gives 775.
			// If the view is only 700 high, the next step caps it at 700.
			main.canvasHeight -= main.titleBarHeight + main.statusBarHeight;
			if (viewHeight != 0 && main.canvasHeight > viewHeight) {
				main.canvasHeight = viewHeight;
			}
			// A portrait canvas is reset to a 4:3 shape from its width. A width of 480 gives
			// round(480 / 1.33333333) = 360.
			if (main.canvasWidth < main.canvasHeight) {
				main.canvasHeight = (int) Math.round(main.canvasWidth / 1.33333333);
			}
			// Refreshed on each layout so the pinch thresholds follow the device's density.
			touchSlop = ViewConfiguration.get(main.canvasView.getContext()).getScaledTouchSlop();
		}
	}
	
	static void logGesture(String label, MotionEvent event) {
		if (event != null) {
			String data = label + " event x/y=" + event.getX() + "/" + event.getY();
		}
	}
	
	private boolean isCheckBoxChecked(int id) {
		CheckBox view = (CheckBox)findViewById(id);
		// A missing checkbox reads as unchecked, which matches setCheckBoxChecked ignoring it.
		return (view == null ? false : view.isChecked());
	}	
	
	private boolean updateContentTop(View contentView) {
		boolean success = false;
		// Both edges are zeroed first, so a null view leaves contentTop at 0 and the caller then
		// sets titleBarHeight to 0.
		contentBottom = contentTop = 0;
		if (contentView != null) {
			contentTop = contentView.getTop();
			contentBottom = contentView.getBottom();
			success = true;
		}
		return (success);
	}	
	
	private int getSeekBarValue(int id) {
		SeekBar view = (SeekBar)findViewById(id);
		// Seek bar progress is zero-based while stored values start at 1, so progress 9 reads as
		// 10. A missing bar reads as 0.
		return (view == null ? 0 : view.getProgress()+1);
	}

	private void setSeekBarValue(int id, int value) {
		SeekBar view = (SeekBar)findViewById(id);
		// This is the inverse of getSeekBarValue: a stored 10 becomes progress 9.
		if (view != null) view.setProgress(value-1);
	}

	private void showError(String msg)
	{
	 	new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Error")
                .setMessage(msg)
                .setPositiveButton("Ok", null)
                .show();
	}
	
	private void showEditor(boolean newServer)
	{
		// selectedServer must already be set; MENU_ADD and the edit item both set it before
		// calling.
		addingNew = newServer;
		canvasLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        editing = true;
        
        // MENU_ADD adds the new entry before this runs, so the count already includes it. With two
        // saved servers the name gets the suffix " 3".
        if (newServer && serverAdapter != null)
        {
    		nameEdit.setText(selectedServer.serverName + " " + serverAdapter.getCount());
        }
        else
        {
    		nameEdit.setText(selectedServer.serverName);
        }
		hostEdit.setText(selectedServer.host);
		portEdit.setText(selectedServer.port);
		usernameEdit.setText(selectedServer.username);
		passwordEdit.setText(selectedServer.password);
		setSeekBarValue(R.id.quality_seekbar, selectedServer.quality);
		setSeekBarValue(R.id.fps_seekbar, selectedServer.fps);
		setSeekBarValue(R.id.x16fps_seekbar, selectedServer.gridFps);
		setCheckBoxChecked(R.id.limitMpSize_cb, selectedServer.limitMpSize);
		setCheckBoxChecked(R.id.ptzOnByDefault_cb, selectedServer.ptzOnByDefault);
		// The options group is hidden while editing and shown again by hideEditor.
		if (optionsMenu != null) optionsMenu.setGroupVisible(0, false);
	}
	
	private void setupSeekBar(int id) {
		SeekBar view = (SeekBar)findViewById(id);
		// Each bar gets its own SeekBarListener bound to this activity.
		if (view != null) view.setOnSeekBarChangeListener(new SeekBarListener(this));
	}
	
	final void saveServer() {
		// The list is shown again before anything is copied, so a failure in the copy still leaves
		// the editor closed.
		hideEditor(); 
        try {
			if (addingNew || hasChanges()) {
				selectedServer.serverName = nameEdit.getText().toString();
				selectedServer.host = hostEdit.getText().toString();
				selectedServer.port = portEdit.getText().toString();
				selectedServer.username = usernameEdit.getText().toString();
				selectedServer.password = passwordEdit.getText().toString();
				selectedServer.quality = getSeekBarValue(R.id.quality_seekbar);
				selectedServer.fps = getSeekBarValue(R.id.fps_seekbar);
				selectedServer.gridFps = getSeekBarValue(R.id.x16fps_seekbar);
				selectedServer.limitMpSize = isCheckBoxChecked(R.id.limitMpSize_cb);
				selectedServer.ptzOnByDefault = isCheckBoxChecked(R.id.ptzOnByDefault_cb);
				// Sorting can move entries to other positions. saveServers then writes them in the
				// new order, and keys are indexed by position.
				serverAdapter.sort(new NameComparator(this));
				serverAdapter.notifyDataSetChanged();
				saveServers();
			}
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}

	final void hideEditor()
	{
		// Returns to the list whether or not the edits were saved.
		editing = false;
		canvasLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
        if (optionsMenu != null) optionsMenu.setGroupVisible(0, true);
	}

	final void closeSession()
	{
		// During a configuration change with restoreView set, the session and its painter survive
		// so the next onCreate can reuse them. In every other case the session is stopped and
		// dropped.
		if (session != null) {
			if (!session.restoreView || !isChangingConfigurations()) {
				session.stop();
				session = null;
				graphics = null;
			}
			// The view loses its bitmap even when the session is kept; the next onCreate gives it
			// a new one.
			canvasView.frame = null;
		}
	}
	
	private void returnToList() {
		// The title bar is shown again because the live view may have hidden it, and passing null
		// restores the default title.
		setTitleBarHidden(false);
		closeSession();
		canvasLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
		setStatusText(null);
	}

	final void saveServers()
	{
		// Entry i is stored under keys ending in i, such as name0 and host0, with servers_count
		// giving how many there are. Keys above count from a longer earlier list are left in
		// place, but loadServers never reads past count.
		SharedPreferences settings = getSharedPreferences("SERVERS", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int count = serverAdapter.getCount();
		editor.putInt("servers_count", count);
		for (int i = 0; i < count; i++)
		{
			editor.putString("name" + i, ((ConnectionSettings)serverAdapter.getItem(i)).serverName);
			editor.putString("host" + i, ((ConnectionSettings)serverAdapter.getItem(i)).host);
			editor.putString("portnumber" + i, ((ConnectionSettings)serverAdapter.getItem(i)).port);
			editor.putString("username" + i, ((ConnectionSettings)serverAdapter.getItem(i)).username);
			editor.putString("password" + i, ((ConnectionSettings)serverAdapter.getItem(i)).password);
			editor.putInt("quality" + i, ((ConnectionSettings)serverAdapter.getItem(i)).quality);
			editor.putInt("fps" + i, ((ConnectionSettings)serverAdapter.getItem(i)).fps);
			editor.putInt("x16fps" + i, ((ConnectionSettings)serverAdapter.getItem(i)).gridFps);
			editor.putBoolean("limitmpsize" + i, ((ConnectionSettings)serverAdapter.getItem(i)).limitMpSize);
			editor.putBoolean("ptzonbydefault" + i, ((ConnectionSettings)serverAdapter.getItem(i)).ptzOnByDefault);
		}
	    // Commit the edits
	    editor.commit();
	    // commit writes the preferences before the toast is shown.
	    Toast.makeText(this, "Settings saved", Toast.LENGTH_LONG).show();
	}
	
	/** Shows the list after a delete, and saves it. */
	final void refreshServerList() {
		serverAdapter.notifyDataSetChanged();
		saveServers();
	}

	private void loadServers() {
		ConnectionSettings server;
		
		SharedPreferences settings = getSharedPreferences("SERVERS", MODE_PRIVATE);
		// Only the first servers_count indices are read. A missing key falls back to the default
		// given next to it.
		int count = settings.getInt("servers_count", 0);
		String key = null;
		
		for (int i = 0; i < count; i++) {
			server = new ConnectionSettings();
			key = "name" + i;
			server.serverName = settings.getString(key, "Unknown");
			key = "host" + i;
			server.host = settings.getString(key, "dvr.example");
			key = "portnumber" + i;
			server.port = settings.getString(key, "1204");
			key = "username" + i;
			server.username = settings.getString(key, "admin");
			key = "password" + i;
			server.password = settings.getString(key, "******");
			key = "quality" + i;
			server.quality = settings.getInt(key, 10);
			key = "fps" + i;
			server.fps = settings.getInt(key, 10);
			key = "x16fps" + i;
			server.gridFps = settings.getInt(key, 1);
			key = "limitmpsize" + i;
			server.limitMpSize = settings.getBoolean(key, false);
			key = "ptzonbydefault" + i;
			server.ptzOnByDefault = settings.getBoolean(key, false);
			// Entries are appended, so the method expects an empty adapter, as in onCreate.
			serverAdapter.add(server);
		}
		serverAdapter.notifyDataSetChanged();	
	}
	
	private boolean hasChanges()
	{
		// Returns true when any of the ten editor fields differs from the stored entry. The seek
		// bars are compared through getSeekBarValue so that they use the same one-based values
		// that saveServer stores.
		return !(selectedServer.serverName.equals(nameEdit.getText().toString()) &&
                 selectedServer.host.equals(hostEdit.getText().toString()) &&
                 selectedServer.port.equals(portEdit.getText().toString()) && 
                 selectedServer.username.equals(usernameEdit.getText().toString()) &&
                 selectedServer.password.equals(passwordEdit.getText().toString()) && 
                 selectedServer.quality == getSeekBarValue(R.id.quality_seekbar) &&
                 selectedServer.fps == getSeekBarValue(R.id.fps_seekbar) &&
                 selectedServer.gridFps == getSeekBarValue(R.id.x16fps_seekbar) &&
                 selectedServer.limitMpSize == isCheckBoxChecked(R.id.limitMpSize_cb) &&
                 selectedServer.ptzOnByDefault == isCheckBoxChecked(R.id.ptzOnByDefault_cb));
	}	

	private boolean handleZoomRelease() {
		boolean success = false;
		
		if (touchMode == 2) {
			// With touchSlop 8 the spacing must change by more than 16 px. A pinch from 200 to 230
			// is a zoom in: PTZ gets a step of -120; otherwise full screen turns on if the picture
			// can pan. Spreading the fingers apart sends a negative step and pinching them
			// together a positive one.
			float diff = Math.abs(newDist - startDist);
			if (diff > touchSlop*2.0F) {
				if (newDist > startDist) { // zoom in
					if (session.isPtzActive()) session.sendZoomStep(-120);
					else if (!session.fullScreen && session.canPan()) {
						session.toggleFullScreen();
					}
				} else { // zoom out
					if (session.isPtzActive()) session.sendZoomStep(+120);
					else if (session.fullScreen) {
						session.toggleFullScreen();
					}
				}
			}
			// Returns true for any release that ends a pinch, even one below the threshold.
			// Outside zoom mode it resets touchMode to 0 and returns false, so the event falls
			// through to the gesture detector. The spacings are cleared, so the last finger's
			// moves and release make no second step.
			startDist = newDist = 0;
			success = true;
		} else {
			touchMode = 0;
		}
		
		return (success);
	}
    
    final boolean canAlwaysPan() {
    	// Reports the fullScreenMode chosen in onCreate.
    	return fullScreenMode;
    }

    final boolean isTitleBarShown() {
    	return titleBarLayout != null && titleBarLayout.getVisibility() == View.VISIBLE;
    }
	
	static boolean isNetworkConnected(VClientMain activity) { 
		boolean ok = false;
	    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    // Returns false when the connectivity service or an active network is missing.
	    if (cm == null) { 
	    	ok = false;
	    } else { 
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
			ok = (netInfo == null ? false : netInfo.isConnected()); 
	    } 
	    return (ok);
	}
	
	public final String getStatusText() {
		return (titleText);
	}
		
	public final void createFrameBitmap(int w, int h) 
	{
		// ARGB_8888 uses 4 bytes per pixel, so 800x600 takes 1,920,000 bytes. canvasView shows
		// this same bitmap, so drawing through graphics appears once flipToScreen invalidates the
		// view.
		graphics = new Painter(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		canvasView.frame = graphics.getBitmap();
	}
	
    public final void setStatusText(String title) 
    {
    	if (title == null) {
    		// With no title, the text is built from the OEM name and app name; an OEM name of
    		// "noname" leaves the app name alone.
    		titleText = getString(R.string.oem_name);
			if (titleText == null || titleText.equalsIgnoreCase("noname")) 
				titleText = getString(R.string.app_name);
			else 
				titleText += " " + getString(R.string.app_name);
			try {
				// If the version lookup fails, the title simply goes without the version.
				titleText += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {}
    	} else titleText = title;
        // titleTask and alertTask run through the handler. The handler was created on the UI
        // thread along with the activity, so these methods may be called from another thread.
        handler.post(titleTask);
    }
    
    public final void showAlert(String lbl, String dtl) {
            // pendingLabel and pendingDetail are set before posting so alertTask can read them.
            pendingLabel = lbl;
            pendingDetail = dtl;
            handler.post(alertTask);
    }
    
    public final boolean setTitleBarHidden(boolean hidden) {
    	boolean success = false;
		int vis = (hidden ? View.GONE : View.VISIBLE);
		// Returns true only when the visibility actually changed.
		if (titleBarLayout != null && titleBarLayout.getVisibility() != vis) {
			titleBarLayout.setVisibility(vis);
			success = true;
		}
		return (success);
    }
    
    public final void flipToScreen() {
    	// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
    	canvasView.postInvalidate();
    }
    
    public final boolean isLandscape() {
		// Rotation is measured from the display's natural orientation, so 90 and 270 mean
		// landscape on devices whose natural orientation is portrait.
		int ori = getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = ori == Surface.ROTATION_90 || ori == Surface.ROTATION_270;
		return landscape;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	    // The next updateLayoutDimensions measures these heights again for the new configuration.
	    statusBarHeight = 0;
	    titleBarHeight = 0;
	}  
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	// Checkable items are toggled first, so isChecked in the cases below gives the new state
    	// the user chose.
    	if (item.isCheckable()) {
    		item.setChecked(!item.isChecked());
    	}
    	// Session commands need an authorized session, and most also need viewState 0. Inputs
    	// sends reinitView 4 when checked and 3 when cleared, and outputs sends 5 or 3.
    	switch (item.getItemId()) {
    	case MENU_ADD:
    		selectedServer = new ConnectionSettings();
    		serverAdapter.add(selectedServer);
    		showEditor(true);
    		break;
    	case MENU_PTZ:
    		if (session != null && session.authorized && session.viewState == 0) {
    			session.setPtzActive(item.isChecked());
    		}
    		break;
    	case MENU_FULL_SCREEN:
    		if (session != null && session.authorized && session.viewState == 0) {
    			session.setFullScreen(item.isChecked());
    		}
    		break;
    	case MENU_LIMIT_SIZE:
    		if (session != null && session.authorized && session.viewState == 0) {
    			session.setLimitMode(item.isChecked());
    		}
    		break;
    	case MENU_INPUTS:
    		if (session != null && session.authorized) {
    			session.reinitView(item.isChecked() ? 4 : 3);
    		}
    		break;
    	case MENU_OUTPUTS:
    		if (session != null && session.authorized) {
    			session.reinitView(item.isChecked() ? 5 : 3);
    		}
    		break;
    	case MENU_OPEN:
    		if (session != null && session.authorized && session.viewState == 0 && session.viewMode == 0) {
    			session.reinitView(2);
    		}
    		break;
    	case MENU_RETURN:
    		if (session != null && session.authorized && session.viewState == 0 && session.viewMode == 1) {
    			session.reinitView(1);
    		}
    		break;
    	case MENU_CLOSE:
    		if (session != null && session.authorized) {
    			returnToList();
    		}
    		break;
    	default:
    		// Only list items carry AdapterContextMenuInfo. Any other menu info makes the method
    		// return false.
    		AdapterView.AdapterContextMenuInfo menuInfo;
    		try {
    			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		} catch (ClassCastException e) {
    			handled = false;
    			break;
    		}
    		// The adapter's item id for the row is used as the index into serverAdapter.
    		long itemId = getListAdapter().getItemId(menuInfo.position);
    		selectedServer = (ConnectionSettings)serverAdapter.getItem((int)itemId);
    		switch (item.getItemId()) {
    		case MENU_EDIT:
    			showEditor(false);
    			break;
    		case MENU_DELETE:
    			// The entry is removed only if Yes is pressed, through RemoveItemListener.
    			new AlertDialog.Builder(this)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle("Confirm")
    				.setMessage("Delete \"" + selectedServer.serverName + "\"?")
    				.setPositiveButton("Yes", new RemoveItemListener(this))
    				.setNegativeButton("No", null)
    				.show();
    			break;
    		}
    		break;
    	}
    	return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        // Raw screen size
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The canvas starts at the full screen size and is shrunk later by the layout listener.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		canvasWidth = screenWidth;
		canvasHeight = screenHeight;

		final DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		titleBarHeightRes = Math.round(getResources().getDimension(R.dimen.mytitlebar_height));
		
		// A rough status bar height for each density: 19 for low, 25 for medium and 38 for any
		// other. It serves only the full-screen decision below.
		int statusBarHeight = 38;		
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW: 
			statusBarHeight = 19;
			break;
		case DisplayMetrics.DENSITY_MEDIUM: 
			statusBarHeight = 25;
			break;
		}
		int screenHeightReal = metrics.heightPixels - statusBarHeight - titleBarHeightRes;
		fullScreenMode = isLandscape() && screenHeightReal < fullScreenMaxHeight;
        
        // Window features must be requested before setContentView; this removes the system title
        // so the layout's own title bar takes its place.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (fullScreenMode) {
    		getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		        WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        }
                
        setContentView(R.layout.main);
        
        // The screen stays on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		titleView = (TextView) findViewById(R.id.title);
		titleBarLayout = (LinearLayout) findViewById(R.id.mytitlebar_layout);
        
        activity = this;
        mainLayout = findViewById(R.id.main_layout);
        
        canvasLayout = (LinearLayout) findViewById(R.id.canvas_layout);
        canvasView = new VideoPreview(this);
		// canvasView is built in code and added to canvasLayout, and its gestures go to
		// GestureHandler. The layout listener then resizes the canvas when the layout changes.
		gestureDetector = new GestureDetector(canvasView.getContext(), new GestureHandler(this));
        canvasLayout.addView(canvasView);
        
		final ViewTreeObserver observer =  canvasLayout.getViewTreeObserver();
		if (observer != null) {
	         observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
		} 
        canvasLayout.setVisibility(View.GONE);
       
        // Prepare the list edit window
        editLayout = findViewById(R.id.srv_prop_layout);
        editLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		
		nameEdit = (EditText) findViewById(R.id.name_edit);
		hostEdit = (EditText) findViewById(R.id.host_edit);
		portEdit = (EditText) findViewById(R.id.port_edit);
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);

        saveButton = (Button) findViewById(R.id.save_data);  
        saveButton.setOnClickListener(new SaveButtonListener(this));  
        cancelButton = (Button) findViewById(R.id.cancel_data);  
        cancelButton.setOnClickListener(new CancelButtonListener(this)); 
        
		servers = new ArrayList<ConnectionSettings>();
		serverAdapter = new ItemAdapter(this, servers);
		setListAdapter(serverAdapter);
	    serverListView = getListView();
	    // The list view gets the edit and delete menu, and mainLayout gets the add menu, or the
	    // session menu while the live view is shown.
	    registerForContextMenu(serverListView);
	    serverListView.setSelected(false);
	    serverListView.setTextFilterEnabled(true);
	    serverListView.setOnItemClickListener(new ItemClickListener(this));
        
		registerForContextMenu(mainLayout);

        setupSeekBar(R.id.fps_seekbar);
        setupSeekBar(R.id.x16fps_seekbar);
        setupSeekBar(R.id.quality_seekbar);

        // Servers must be loaded before a retained session is restored, because its index is
        // resolved against the adapter.
        loadServers();
        setStatusText(null);
        ClientSession session = (ClientSession)getLastNonConfigurationInstance();
        if (session != null) {
        	// The index comes back in session.selectedIndex, set in onRetainNonConfigurationInstance. It is
        	// resolved against the adapter, so loadServers must already have run.
        	selectedIndex = session.selectedIndex;
        	selectedServer = (ConnectionSettings)serverAdapter.getItem(selectedIndex);
        	this.session = session;
        	// canvasWidth and canvasHeight still hold the full screen size here. The layout listener
        	// adjusts them later.
        	graphics = new Painter(Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
    		canvasView.frame = graphics.getBitmap();
        	session.mainActivity = activity;
        	session.showLogo();
        	session.clearCellCache();
        	// The renderer's surface and painter are cleared after the session is bound to the new
        	// activity and shows its logo.
        	session.renderer.surface = null;
        	session.renderer.painter = null;
            mainLayout.setVisibility(View.GONE);
			canvasLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	// The live view's menu takes priority, and it is empty until the session is authorized.
    	// Items for viewState 0 depend on viewMode: mode 1 offers return, full screen, PTZ and the
    	// size limit, while any other mode offers open and full screen.
    	if (canvasLayout != null && canvasLayout.getVisibility() == View.VISIBLE) {
    		if (session != null && session.authorized) {
    			if (session.viewState == 0) {
    				if (session.viewMode == 1) {
    					menu.add(0, MENU_RETURN, 0, getString(R.string.return_to_main_layout));
    					if (session.canPan()) {
    						MenuItem fullScreenItem = menu.add(0, MENU_FULL_SCREEN, 0, getString(R.string.full_screen));
    						fullScreenItem.setCheckable(true);
    						fullScreenItem.setChecked(session.isFullScreen());
    					}
    					if (session.isPtzCell()) {
    						MenuItem ptzItem = menu.add(0, MENU_PTZ, 0, "ptz");
    						ptzItem.setCheckable(true);
    						ptzItem.setChecked(session.isPtzActive());
    					}
    					if (session.isMpCell()) {
    						MenuItem limitItem = menu.add(0, MENU_LIMIT_SIZE, 0, getString(R.string.limit_remote_size));
    						limitItem.setCheckable(true);
    						limitItem.setChecked(session.isLimited());
    					}
    				} else {
    					menu.add(0, MENU_OPEN, 0, getString(R.string.open_selected));
    					if (session.canPan()) {
    						MenuItem fullScreenItem = menu.add(0, MENU_FULL_SCREEN, 0, "full screen");
    						fullScreenItem.setCheckable(true);
    						fullScreenItem.setChecked(session.isFullScreen());
    					}
    				}
    				// A close item is offered only when the title bar is hidden.
    				if (!isTitleBarShown()) {
    					menu.setHeaderTitle(session.getTitle());
    					menu.add(0, MENU_CLOSE, 0, getString(R.string.close_connection));
    				}
    			}
    			// Inputs and outputs appear for any authorized session and are checked when
    			// viewState is 1 or 2.
    			MenuItem inputsItem = menu.add(0, MENU_INPUTS, 0, getString(R.string._inputs_));
    			inputsItem.setCheckable(true);
    			inputsItem.setChecked(session.viewState == 1);
    			MenuItem outputsItem = menu.add(0, MENU_OUTPUTS, 0, getString(R.string._outputs_));
    			outputsItem.setCheckable(true);
    			outputsItem.setChecked(session.viewState == 2);
    		}
    	} else if (view == mainLayout) {
    		menu.add(0, MENU_ADD, 0, getString(R.string.add_new));
    	} else if (view.getId() == android.R.id.list) {
    		// A header is set only when the position is inside the adapter's range.
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		if (info != null && serverAdapter != null && info.position < serverAdapter.getCount()) {
    			menu.setHeaderTitle(((ConnectionSettings)serverAdapter.getItem(info.position)).serverName);
    		}
    		menu.add(0, MENU_EDIT, 0, getString(R.string.edit));
    		menu.add(0, MENU_DELETE, 0, getString(R.string.delete));
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean success = false;
        // No options menu is shown while editing, and optionsMenu stays null so showEditor and
        // hideEditor skip the group toggle.
        optionsMenu = null;
        if (!editing)
        {
        	optionsMenu = menu;
	        menu.add(0, MENU_OPTIONS, 0, getString(R.string.options));
	        success = true;
        }
        return success;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // closeSession keeps a session marked by onRetainNonConfigurationInstance alive through a
        // configuration change.
        closeSession();
	}
    
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
    	boolean handled = true;
    	// Only the first press of back is acted on, so a held key triggers one action.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	if (editing) {
        		hideEditor(); 
                try {
        			// A new entry is saved without asking. A changed existing entry asks through
        			// SaveConfirmListener, and an unchanged one is just closed.
        			if (addingNew) {
        				saveServer();
        			} else if (hasChanges()) {
        				new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Confirm")
                            .setMessage("Save \"" + nameEdit.getText().toString() + "\"?")
                            .setPositiveButton("Yes", new SaveConfirmListener(this))
                            .setNegativeButton("No", null)
                            .show();
        			}
    			} catch (Exception e) {
    				showError(e.getMessage());
    			}
        	} else if (session != null) {
	        	// With the title bar hidden, back opens the session menu. Otherwise it steps back:
	        	// mode 0 at viewState 0 or below returns to the list, and any other state
	        	// reinitializes the view.
	        	if (!isTitleBarShown()) {
		    		mainLayout.showContextMenu();
		    	} else {
		    		if (session.viewMode == 0) {
		    			if (session.viewState <= 0) {
		    				returnToList();
		    			} else {
		    				session.reinitView(1);
		    			}
		    		} else {
		    			if (session.viewState <= 0) {
		    				session.reinitView(1);
		    			} else {
		    				session.reinitView(2);
		    			}
		    		}
		    	}
        	} else {
        		// With no editor and no session, back goes to the system and normally closes the
        		// activity.
        		handled = super.onKeyDown(keyCode, event);
        	}
        } else if (event.getRepeatCount() == 0 && (session != null && session.authorized)) {
        	// a repeat count of 0 ignores the auto-repeat of a held key
			session.onKey(keyCode);
        } else {
        	// Other keys, and back presses that are repeats, go to the system when no authorized
        	// session takes them.
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_OPTIONS:
        	// mainLayout's menu is the session menu while the live view is shown and the add menu
        	// otherwise, because onCreateContextMenu checks the canvas first.
        	mainLayout.showContextMenu();
            break;
        }
        return true;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	ClientSession sess = null;
    	// Without a session nothing is retained, so the next onCreate shows the list.
    	if (session != null) {
        	// With restoreView set, closeSession (called from onDestroy) keeps the session alive
        	// across the configuration change. selectedIndex carries the selected list index to the
        	// next onCreate.
        	session.restoreView = true;
        	session.selectedIndex = selectedIndex;
    		sess = session;
    	}
        return sess;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = false;
		
		// Pinches are tracked only in view mode 1 at viewState 0 with an authorized session; in
		// every other case all touches go to the gesture detector.
		if (session != null && session.authorized && session.viewState == 0 && session.viewMode == 1) {
			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				// This is the first finger when multi-touch
		        touchDown.set(event.getX(), event.getY()); 
				touchMode = 1;
				break;
				
			// A single-finger release leaves handled false, so the gesture detector still sees the
			// whole tap or fling.
			case MotionEvent.ACTION_UP:
				// Occurs when 1st of multi-touch finger is lifted
				handled = handleZoomRelease();
				break;
				
			// If the second finger lands within touchSlop of the first, no pinch starts and the
			// event falls through to the gesture detector.
			case MotionEvent.ACTION_POINTER_DOWN:
				// start zoom by 2-finger touch
		        startDist = spacing(event); 
				if (startDist > touchSlop * 1.0F) {
					touchMode = 2;
					handled = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == 2) { // ZOOM
			        newDist = spacing(event);
					handled = true;
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// Occurs when 2nd of multi-touch finger is lifted
				handleZoomRelease();
				handled = true;
				break;
			}
		}
    	// Any event the pinch logic leaves unhandled goes to GestureHandler through the detector.
    	if (!handled) handled = gestureDetector.onTouchEvent(event);
		
		return handled;
	}
}
