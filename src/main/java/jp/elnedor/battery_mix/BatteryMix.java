/*
 * Runs the app's main tabbed screen and holds static helpers that the rest of the app calls.
 * onCreate builds three tabs (Battery, Process, Design), wires the buttons and the process check
 * box to this activity, loads a banner ad and starts the analytics dispatch task. onResume and tab
 * changes redraw the status block and graph through makeStatus and graphReDraw, and rebuild the
 * process list through MakeListTask. Screens launched for a result come back through
 * onActivityResult, which resyncs the check box with the stored preference. Shared state is the
 * static BatteryMixApplication.battery, created lazily by whichever caller needs it first, and
 * default SharedPreferences keys such as monitoring_process. The static part formats epoch-second
 * times, reads flags from manifest metadata or preferences, and the inner BillingUtility_v3 checks
 * a subscription through the in-app billing helper.
 */
package jp.elnedor.battery_mix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.view.BatteryGraphView;
import jp.elnedor.battery_mix.view.BiconListView;
import jp.elnedor.battery_mix.view.ProcessListView;
import jp.elnedor.battery_mix.view.builder.DetailDialogViewBuilder;
import jp.elnedor.battery_mix.view.builder.TermDialogViewBuilder;
import jp.elnedor.battery_mix.x_inappbilling_v3.IabHelper;
import jp.elnedor.battery_mix.x_inappbilling_v3.IabResult;
import jp.elnedor.battery_mix.x_inappbilling_v3.Inventory;
import jp.elnedor.battery_mix.x_inappbilling_v3.Purchase;

/**
 * Acts as its own listener for tab changes, clicks and the process check box, so each handler
 * works out which tab or view fired before it acts.
 */
public class BatteryMix extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Values stored under the research-monitor sex preference. USERSEX_UNKNOWN is also the default
	 * when that key is absent, which keeps isResearchMonitorCompleted false.
	 */
	public static final int USERSEX_UNKNOWN = 0;
	public static final int USERSEX_MALE = 1;
	public static final int USERSEX_FEMALE = 2;
	public static final int PROINFO_VERSION = 1;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult uses them to choose the
	 * refresh to run. ANDROID_SETTING is used for the Pro screen, and a RESULT_OK from that screen
	 * closes this activity.
	 */
	public static final int SIMPLE_REQUEST = 999;
	public static final int ANDROID_SETTING = 998;
	public static final int TASK_KILLER = 997;

    private TabHost tabHost;
    /**
     * Index of the visible tab: 0 Battery, 1 Process, 2 Design, in the order the tabs are added.
     * onResume uses 1 to decide whether to rebuild the process list.
     */
    private int lastTab;
    /**
     * Assigned only in makeTitle, so it is null until the first list build. Until then the
     * termTextView branch of onClick cannot match.
     */
    private TextView termTextView;
    private CheckBox processCheckBox;
    private LinearLayout statusLayout;
    private BatteryGraphView graphView;
    private ProcessListView processListView; 
    private BiconListView biconListView; 
    private ImageButton btnPowerUsage;
    private ImageButton btnManageApplications;
    private ImageButton btnProcessGraph;
    private Button btnBatteryBar;
    private Button btnAlarm;
    private Button btnSettings;
	private LinearLayout admob_area;
	/**
	 * Kept in a field so that the No button can dismiss the dialog it belongs to.
	 */
	AlertDialog closeAlertDialog;
	AlertDialog researchMonitorDialog = null;
    
    /**
     * Set when the TASK_KILLER request returns and cleared by any tab change. While it is set and
     * the Process tab is shown, every onResume rebuilds the list again.
     */
    private boolean wait_task_kill = false;
    /** The permission screen pauses and resumes this screen, so it is asked for once only. */
    private boolean notification_permission_requested = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The layout must be inflated before any of the findViewById calls below.
		setContentView(R.layout.main);
		DBHelper.log(this, getClass().getName(), "onCreate()");

		BatteryMixForgroundService.start(this);
		
		// The Battery object is shared through a static field. It is created lazily here, in
		// onResume, in makeStatus and in the premium helpers, so whichever of them runs first
		// builds it.
		if(BatteryMixApplication.battery == null){
			BatteryMixApplication.battery = new Battery(this);
		}
		
        this.tabHost = getTabHost();

        // The tags Battery, Process and Design are the ids that onTabChanged compares. The order
        // in which the tabs are added fixes their indices at 0 to 2.
        TabHost.TabSpec spec = this.tabHost.newTabSpec("Battery");
        spec.setIndicator(getString(R.string.tab_battery), getResources().getDrawable(R.drawable.tab1));
        spec.setContent(R.id.tab_content1);
        this.tabHost.addTab(spec);
        
        spec = this.tabHost.newTabSpec("Process");
        spec.setIndicator(getString(R.string.tab_process), getResources().getDrawable(R.drawable.tab2));
        spec.setContent(R.id.tab_content2);
        this.tabHost.addTab(spec);
        
        spec = this.tabHost.newTabSpec("Design");
        spec.setIndicator(getString(R.string.tab_design), getResources().getDrawable(R.drawable.tab3));
        spec.setContent(R.id.tab_content3);
        this.tabHost.addTab(spec);
        
        TabWidget widget = this.getTabWidget();
        final int tab_count = widget.getChildCount();
        // Each tab indicator sizes itself to its icon and label instead of using the widget's
        // fixed height.
        for(int i=0; i<tab_count; i++){
        	widget.getChildTabViewAt(i).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        
        // The current tab is set before the listener is attached, so the initial selection does
        // not run onTabChanged.
        this.tabHost.setCurrentTab(0);
        this.tabHost.setOnTabChangedListener(this);
        this.lastTab = 0;
        
        this.processListView = (ProcessListView)findViewById(R.id.ProcessListView); 
        this.biconListView = (BiconListView)findViewById(R.id.BiconListView); 

        this.btnPowerUsage = (ImageButton)findViewById(R.id.BtnPowerUsage); 
        this.btnPowerUsage.setOnClickListener(this);

        this.btnManageApplications = (ImageButton)findViewById(R.id.BtnManageApplications); 
        this.btnManageApplications.setOnClickListener(this);

        this.btnProcessGraph = (ImageButton)findViewById(R.id.BtnProcessGraph); 
        this.btnProcessGraph.setOnClickListener(this);

        this.btnBatteryBar = (Button)findViewById(R.id.BtnBatteryBar); 
        this.btnBatteryBar.setOnClickListener(this);

        this.btnAlarm = (Button)findViewById(R.id.BtnAlarm); 
        this.btnAlarm.setOnClickListener(this);

        this.btnSettings = (Button)findViewById(R.id.BtnSetting); 
        this.btnSettings.setOnClickListener(this);
        
        this.processCheckBox = (CheckBox)findViewById(R.id.ProcessListCheckBox);
        this.processCheckBox.setOnCheckedChangeListener(this);
        
        this.statusLayout = (LinearLayout)findViewById(R.id.status_layout);
        // Made focusable so the whole status block takes clicks. A tap opens the detail dialog.
        this.statusLayout.setFocusable(true);
        this.statusLayout.setOnClickListener(this);
        
        this.graphView = (BatteryGraphView)findViewById(R.id.graph_view);

		// The banner container is made visible and enabled. The AdView itself is built in code
		// with the fixed BANNER size.
		FrameLayout layoutBannerProcess = (FrameLayout)findViewById(R.id.advertising_area);
		layoutBannerProcess.setVisibility(View.VISIBLE);
		layoutBannerProcess.setEnabled(true);

		admob_area = (LinearLayout) findViewById(R.id.admob_area);

		AdView adView = new AdView(this); // AdViewを作成
		adView.setAdSize(AdSize.BANNER); // バナーサイズを設定
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // AdMobで取得した広告ユニットIDを設定

		admob_area.addView(adView); // レイアウトにAdViewを追加

		// The completion callback is empty, and the load request below is sent straight away
		// without waiting for initialization to finish.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		}); // Google Mobile Ads SDK を初期化します
		adView.loadAd(new AdRequest.Builder().build()); //AdRequestインスタンスをロードしてAdViewに広告を表示しています。

		// Updates the stored analytics timestamps on a background thread.
		new TrackerDispatchTask().execute(new Void[0]);

		// isCannotUseRunningAppProcess returns true on every path, so this block runs on every
		// creation. Each default is written only when its key is missing, so later user choices
		// are kept. Storing monitoring_process as false matters because every reader in this class
		// uses true as its default when the key is absent.
		if(isCannotUseRunningAppProcess(this)){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			Map<String,?> keys = pref.getAll();
			if(keys != null){
				if(!keys.containsKey("monitoring_process")){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putBoolean("monitoring_process", false);
					editor.commit();
				}
				if(!keys.containsKey("icon_design")){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("icon_design", "big");
					editor.commit();
				}
			}
		}
    }

	/**
	 * 画面の幅に最適なバナーのサイズを取得します。
	 *
	 * @return サイズ
	 */
	private AdSize getAdSize() {
		// Step 2 - 画面の向きに応じて正しいバナー サイズを決定します
		Display display = getWindowManager().getDefaultDisplay();
		// The width is converted to density-independent pixels, the unit the adaptive size call
		// expects. For example, 1080 px at density 3.0 gives 360.
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Step 3 - 推奨される適応型のバナー サイズを選択してバナーのサイズを取得します
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

    /**
     * Sends one analytics event per key in MainPreference.PREF_KEY, carrying the stored value or
     * the text NULL when the key is unset. It runs on TrackerDispatchTask's background thread, at
     * most about once a week and then only on a 10 percent roll.
     */
    public void trackPreference(){
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	Map<String,?> prefs = pref.getAll();
		for (String key : MainPreference.PREF_KEY) {
			if(prefs.containsKey(key)){
				BatteryMixApplication.sendEvent(this, "Preference", key, String.valueOf(prefs.get(key)), 0);
			}else{
				BatteryMixApplication.sendEvent(this, "Preference", key, "NULL", 0);
			}
			// icon_design is also sent under a second label. It is set as a user property only
			// when a value is stored.
			if(key.equals("icon_design")){
				if(prefs.containsKey(key)) {
					BatteryMixApplication.sendEvent(this, "Preference", "icon_design5.3", String.valueOf(prefs.get(key)), 0);
					BatteryMixApplication.setUserProperty("icon_design", String.valueOf(prefs.get(key)));
				} else {
					BatteryMixApplication.sendEvent(this, "Preference", "icon_design5.3", "NULL", 0);
				}
			}
		}
		// Averages are derived from the stored totals. Missing keys count as 0, and Math.abs sends
		// each figure as a non-negative number.
		int total_charge_statistics = Math.abs(Battery.getStatisticsInt(pref.getInt("total_charge_amount", 0), pref.getInt("total_charge_term", 0)));
		int total_use_statistics = Math.abs(Battery.getStatisticsInt(pref.getInt("total_use_amount", 0), pref.getInt("total_use_term", 0)));
		BatteryMixApplication.sendEvent(this, "Preference", "total_charge", "count", Math.abs(pref.getInt("total_charge_count", 0)));
		BatteryMixApplication.sendEvent(this, "Preference", "total_charge", "amount", Math.abs(pref.getInt("total_charge_amount", 0)));
		BatteryMixApplication.sendEvent(this, "Preference", "total_charge", "term", Math.abs(pref.getInt("total_charge_term", 0)));				
		BatteryMixApplication.sendEvent(this, "Preference", "total_charge", "statistics", total_charge_statistics);				
		BatteryMixApplication.sendEvent(this, "Preference", "total_use", "amount", Math.abs(pref.getInt("total_use_amount", 0)));
		BatteryMixApplication.sendEvent(this, "Preference", "total_use", "term", Math.abs(pref.getInt("total_use_term", 0)));
		BatteryMixApplication.sendEvent(this, "Preference", "total_use", "statistics", total_use_statistics);
	}
	
	public void onDestroy() {
		super.onDestroy();
		DBHelper.log(this, getClass().getName(), "onDestroy()");
	}
	
    public void onResume() {
    	super.onResume();
		DBHelper.log(this, getClass().getName(), "onResume()");

    	BatteryMixApplication.sendScreenview(this, "/");

		// The permission is asked for at most once per activity instance, so a denial is not asked
		// again until the activity is recreated.
		if (!notification_permission_requested && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			notification_permission_requested = true;
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 22);
		}
		
		if(BatteryMixApplication.battery == null){
			BatteryMixApplication.battery = new Battery(this);
		}

		// With no battery data yet, the status is drawn after a 500 ms delay instead of now.
		// makeStatus does not check for data again when it runs.
		if(BatteryMixApplication.battery.isExistBatteryData()){
			makeStatus();
		}else{
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable(){
	            public void run(){
	        		makeStatus();
	            }
	        }, 500);
		}

		// The notification and the home-screen widgets are refreshed 500 ms after resume. The
		// shared field is re-checked because this runs later than the code above.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
				if(BatteryMixApplication.battery != null){
        			BatteryMixApplication.battery.notification(BatteryMix.this);
				}
        		updateWidget(BatteryMix.this);
            }
        }, 500);

        graphReDraw();
 	   // The flag is set after a return from the task killer, and the list is rebuilt again only
 	   // when the Process tab is showing. Posting the task runs it after onResume has returned.
 	   if( wait_task_kill ){    	   
 		   if( lastTab == 1 ){
 			   new Handler().post(new Runnable(){
 				   @Override
 				   public void run() {//タスクキラー起動→戻ってきた際に画面のタスク一覧を再構成
 					   new MakeListTask().execute();
 					   Log.d("MakeListTask", "execute()");
 				   }
 			   });
 		   }
 	   }
    }
    
    public void onPause() {
    	super.onPause();
		DBHelper.log(this, getClass().getName(), "onPause()");
		// The dialog is cancelled, then dismissed, and the reference is cleared so a later pause
		// skips this block.
		if(this.researchMonitorDialog != null){
			this.researchMonitorDialog.cancel();
			this.researchMonitorDialog.dismiss();
			this.researchMonitorDialog = null;
		}
    }

    /**
     * Only a Japanese locale gets the exit confirmation. Other locales take the default back
     * action. Cancelling the dialog, for example with back, finishes the activity the same way Yes
     * does, and No only closes the dialog.
     */
    public void onBackPressed() {
		String lang = Locale.getDefault().getLanguage();
		if(!lang.equals("ja")){
			super.onBackPressed();
			return;
		}
		BatteryMixApplication.sendScreenview(this, "/closeAlertDialog");
		this.closeAlertDialog = new AlertDialog.Builder(this)
			.setMessage("BatteryMixを終了しますか？")
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
				BatteryMixApplication.sendEvent(BatteryMix.this, "CloseAlertDialog", "cancel", "onCancel", 1);
					finish();
				}
			}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				BatteryMixApplication.sendEvent(BatteryMix.this, "CloseAlertDialog", "yes", "onClick", 1);
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				BatteryMixApplication.sendEvent(BatteryMix.this, "CloseAlertDialog", "no", "onClick", 1);
					closeAlertDialog.dismiss();
				}

			})
			.show();
    }

	/**
	 * For the back key the graph view is asked first. Only a true result passes the key on to the
	 * default Activity handling. Other keys go straight to the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				boolean result = this.graphView.onBackButton();
				if(result) return super.onKeyDown(keyCode, event);
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches by comparing the clicked view with the stored fields. Each branch sends an
	 * analytics event before acting, and a view matching none of them does nothing.
	 */
	public void onClick(View view) {
		if (view == this.btnManageApplications){
			BatteryMixApplication.sendEvent(this, "Button", "btnManageApplications", "onClick", 1);
			// Settings screens are opened by explicit component name. If the device has no such
			// activity the start throws, and a toast is shown instead.
			try {
				ComponentName cn = new ComponentName("com.android.settings",
						"com.android.settings.Settings$AppAndNotificationDashboardActivity");
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, SIMPLE_REQUEST);
			} catch (Exception e) {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}
			return;
		}else if (view == this.btnPowerUsage){
			BatteryMixApplication.sendEvent(this, "Button", "btnPowerUsage", "onClick", 1);
			try {
				ComponentName cn = new ComponentName("com.android.settings",
						"com.android.settings.Settings$PowerUsageSummaryActivity");
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, SIMPLE_REQUEST);
			} catch (Exception e) {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}
			return;
		}else if (view == this.btnProcessGraph){
			BatteryMixApplication.sendEvent(this, "Button", "btnProcessGraph", "onClick", 1);
			Intent intent = new Intent(this, ProcessGraphActivity.class);
			intent.putExtra("app", "");
			startActivityForResult(intent, SIMPLE_REQUEST);
			return;
		}else if (view == this.termTextView){
			BatteryMixApplication.sendEvent(this, "Button", "termTextView", "onClick", 1);
			// The term dialog is given a new, unstarted MakeListTask because an AsyncTask instance
			// can execute only once.
			TermDialogViewBuilder tdb = new TermDialogViewBuilder(BatteryMix.this, new MakeListTask());
			tdb.create().show();
			return;
		}else if (view == this.statusLayout){
			BatteryMixApplication.sendEvent(this, "Button", "statusLayout", "onClick", 1);
			DetailDialogViewBuilder ddb = new DetailDialogViewBuilder(BatteryMix.this);
			ddb.create().show();
			return;
		}else if (view == this.btnBatteryBar){
			BatteryMixApplication.sendEvent(this, "Button", "btnBatteryBar", "onClick", 1);
			Intent intent = new Intent(this, BatteryBarPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
			return;
		}else if (view == this.btnAlarm){
			BatteryMixApplication.sendEvent(this, "Button", "btnAlarm", "onClick", 1);
			Intent intent = new Intent(this, AlermPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
			return;
		}else if (view == this.btnSettings){
			BatteryMixApplication.sendEvent(this, "Button", "btnSettings", "onClick", 1);
			Intent intent = new Intent(this, MainPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
			return;
		}
	}

    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuItem item;
        
        // Item ids 0 to 3 are the values that onOptionsItemSelected compares.
        item = menu.add(Menu.NONE, 0, Menu.NONE, this.getString(R.string.menu_detail));
        item.setIcon(android.R.drawable.ic_menu_info_details);
    	
        item = menu.add(Menu.NONE, 1, Menu.NONE, this.getString(R.string.alarm));
        item.setIcon(android.R.drawable.ic_popup_reminder);
    	
        item = menu.add(Menu.NONE, 2, Menu.NONE, this.getString(R.string.menu_setting));
        item.setIcon(android.R.drawable.ic_menu_preferences);

        item = menu.add(Menu.NONE, 3, Menu.NONE, this.getString(R.string.menu_pro));
        item.setIcon(android.R.drawable.ic_menu_add);

        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The detail item also resyncs the check box and switches to the Battery tab before it
    	// opens the dialog.
    	if(item.getItemId() == 0){
    		BatteryMixApplication.sendEvent(this, "Menu", "Detail", "clicked", 1);
	    	this.updateProcessCheckBox();
	    	this.tabHost.setCurrentTab(0);
	    	DetailDialogViewBuilder ddb = new DetailDialogViewBuilder(BatteryMix.this);
	    	ddb.create().show();
    	}else if(item.getItemId() == 1){
    		BatteryMixApplication.sendEvent(this, "Menu", "Alerm", "clicked", 1);
    	    Intent intent = new Intent(this, AlermPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
    	}else if(item.getItemId() == 2){
    		BatteryMixApplication.sendEvent(this, "Menu", "MainPreference", "clicked", 1);
    	    Intent intent = new Intent(this, MainPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
    	}else if(item.getItemId() == 3){
    		BatteryMixApplication.sendEvent(this, "Menu", "ProPreference", "clicked", 1);
    	    // The Pro screen is launched with ANDROID_SETTING so that its result can close this
    	    // activity.
    	    Intent intent = new Intent(this, ProPreference.class);
			startActivityForResult(intent, ANDROID_SETTING);
    	}
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Every return from a launched screen resyncs the check box with the stored
    	// monitoring_process value and moves to the Battery tab.
    	if(requestCode==SIMPLE_REQUEST){
        	this.updateProcessCheckBox();
        	this.tabHost.setCurrentTab(0);
    	}else if(requestCode==ANDROID_SETTING){
        	this.updateProcessCheckBox();
        	this.tabHost.setCurrentTab(0);
        	// Returning from the Pro screen also rebuilds the icon list. RESULT_OK from that
        	// screen finishes this activity.
        	this.biconListView.makeList();
            if(resultCode == Activity.RESULT_OK){
            	this.finish();
            }
    	}
    	else if (requestCode==TASK_KILLER){
    		// A return from the task killer rebuilds the list now and sets wait_task_kill.
    		// onActivityResult runs before onResume, so the following onResume on the Process tab
    		// rebuilds it once more.
    		this.updateProcessCheckBox();
            new MakeListTask().execute();
            Log.d("MakeListTask", "execute()");
    		this.wait_task_kill = true;
    	}else if(requestCode == BillingUtility_v3.RC_REQUEST){
			billingUtility_v3.onActivityResult(requestCode, resultCode, data);
		}
    }

    /**
     * Each tab switch records the tab and clears wait_task_kill. The extra rebuild on resume
     * therefore applies only while the user stays on the tab that was showing at the return.
     */
    public void onTabChanged(String tabId){
    	Log.d("OnTabChangeListener","onTabChanged("+tabId+")");
    	if(tabId.equals("Battery")){
			BatteryMixApplication.sendScreenview(this, "/");
    		this.lastTab = 0;
    		this.makeStatus();
    		this.graphReDraw();
    	}else if(tabId.equals("Process")){
			BatteryMixApplication.sendScreenview(this, "/process");
    		this.lastTab = 1;
        	// The check box is synced before the list task reads monitoring_process.
        	this.updateProcessCheckBox();
            new MakeListTask().execute();
    	}else if(tabId.equals("Design")){
			BatteryMixApplication.sendScreenview(this, "/design");
    		this.lastTab = 2;
    	}
    	wait_task_kill = false;
    }
    
    /**
     * The preference is committed first so that the MakeListTask started at the end reads the new
     * value. Checking the box while usage access seems unavailable also offers a dialog leading to
     * the usage access settings. The list is rebuilt in every case.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		BatteryMixApplication.sendEvent(this, "MainPreferenceCheckedChange", "monitoring_process", String.valueOf(isChecked), 1);
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	editor.putBoolean("monitoring_process", isChecked);
    	editor.commit();
		if(isCannotUseRunningAppProcess(this)){
			if(isChecked && enableUsageAccess(this) == false){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_usageaccess_title);
				builder.setMessage(R.string.dialog_usageaccess_message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
						startActivity(intent);
					}
				});
				builder.show();
			}
		}
        new MakeListTask().execute();
    }
    
    /**
     * Does no background work: doInBackground only returns 0. The loading or stopped state is
     * shown in onPreExecute, and the title and list are built on the main thread in onPostExecute.
     * Each instance can execute once, so every caller creates a new one.
     */
    private class MakeListTask extends AsyncTask<Object, Integer, Integer> {
        protected void onPreExecute(){
        	if(PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getBoolean("monitoring_process", true)){
        		processListView.loading();
        	}else{
        		processListView.stopped();
        	}
        }
        
        protected Integer doInBackground(Object... objects) {
            return 0;
        }
        
        /**
         * makeTitle runs whether or not monitoring is on; with monitoring off it blanks the title
         * and makes it unclickable. The list itself is built only while monitoring is on.
         */
        protected void onPostExecute(Integer rowCount) {
        	makeTitle(getApplicationContext());
        	if(PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getBoolean("monitoring_process", true)){
        		processListView.makeList(BatteryMix.this);
        	}
        }
    }
    
    /**
     * Keeps two epoch-second timestamps in preferences. tracker_lastdate limits dispatches to one
     * per 20 hours, and preference_lastdate limits the preference report to one roll per week.
     */
    private class TrackerDispatchTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
        	Long time = System.currentTimeMillis()/1000;
			Long preference_lastdate = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getLong("dispatch_preference_lastdate", 0);
			Long tracker_lastdate = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getLong("dispatch_tracker_lastdate", 0);
			boolean isDispatch = false;
			// Example on a first launch: both stored dates are 0, so 0 + 72000 is below now and a
			// dispatch is logged. The weekly branch is skipped because tracker_lastdate is 0, and
			// only tracker_lastdate is saved as now. A launch 21 hours later passes both tests,
			// rolls the 10 percent chance, and stores now as preference_lastdate whether the roll
			// hit or not.
			if((tracker_lastdate + (60*60*20) < time)){//送信間隔を+20時間->60*60*20
				if(preference_lastdate + (60*60*24*7) < time && tracker_lastdate > 0) {//+1週間->60*60*24*7
					DBHelper.log(BatteryMix.this, getClass().getName(), "trackPreference()");
					int rand = (int) (Math.random()*100);
					if(rand < 10) {//10%->10
						trackPreference();
					}
	        		preference_lastdate = time;
				}
				DBHelper.log(BatteryMix.this, getClass().getName(), "dispatch()");
				isDispatch = true;
			}
			tracker_lastdate = time;
			// Nothing is written unless a dispatch happened. Launches within 20 hours of the last
			// dispatch leave both dates unchanged, so the window counts from the last dispatch,
			// not from the last launch.
			if(isDispatch) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).edit();
				editor.putLong("dispatch_preference_lastdate", preference_lastdate);
				editor.putLong("dispatch_tracker_lastdate", tracker_lastdate);
				editor.commit();
			}
            return null;
        }
    }
    
    /**
     * Does nothing when the graph view is missing. Otherwise it requests a redraw, then calls init
     * and drawGraph in that order.
     */
    public void graphReDraw(){
		if(this.graphView != null){
    		this.graphView.invalidate();
    		this.graphView.init();
    		this.graphView.drawGraph();
		}
    }
    
    /**
     * Fills the status block from the shared Battery object and creates that object if it is
     * missing. The views are looked up again on each call rather than cached.
     */
    public void makeStatus(){
		if(BatteryMixApplication.battery == null){
			BatteryMixApplication.battery = new Battery(this);
		}
        
        ImageView biconView = (ImageView)findViewById(R.id.status_bicon);
        biconView.setImageResource(BatteryMixApplication.battery.getBatteryIcon(this));

        TextView textColorView = (TextView)findViewById(R.id.battery_level); 
        textColorView.setTextColor(Color.WHITE);
        textColorView.setText(BatteryMixApplication.battery.getBatteryLevel());
        
        textColorView = (TextView)findViewById(R.id.battery_detail); 
        textColorView.setText(" [ "+BatteryMixApplication.battery.getBatteryTemperature(this)+" ]");

        textColorView = (TextView)findViewById(R.id.battery_status);
        int result_id = BatteryMixApplication.battery.getResult();
        // The status text takes the graph's color for the charge state reported by getResult. Any
        // other result shows in white.
        switch(result_id){
        case Battery.BATTERY_RESULT_USING:
            textColorView.setTextColor(BatteryGraphView.COLOR_USING);
        	break;
        case Battery.BATTERY_RESULT_AC:
            textColorView.setTextColor(BatteryGraphView.COLOR_AC);
			break;
        case Battery.BATTERY_RESULT_USB:
            textColorView.setTextColor(BatteryGraphView.COLOR_USB);
			break;
        case Battery.BATTERY_RESULT_FULL:
            textColorView.setTextColor(BatteryGraphView.COLOR_FULL);
			break;
        default:
            textColorView.setTextColor(Color.WHITE);
            break;
        }
        textColorView.setText(BatteryMixApplication.battery.getBatteryResult(this));

        textColorView = (TextView)findViewById(R.id.battery_use_remaining); 
        textColorView.setTextColor(BatteryGraphView.COLOR_USING);
        textColorView.setText(BatteryMixApplication.battery.getBatteryUseRemaining(this));

        textColorView = (TextView)findViewById(R.id.battery_charge_remaining); 
        textColorView.setTextColor(BatteryGraphView.COLOR_CHARGE);
        textColorView.setText(BatteryMixApplication.battery.getBatteryChargeRemaining(this));

        textColorView = (TextView)findViewById(R.id.battery_use_score); 
        textColorView.setText(" ( "+BatteryMixApplication.battery.getBatteryUseScore()+" ) ");

        textColorView = (TextView)findViewById(R.id.battery_charge_score); 
        textColorView.setText(" ( "+BatteryMixApplication.battery.getBatteryChargeScore()+" ) ");
        
    }
    
    /**
     * CompoundButton calls its listener only when the checked state actually changes. A mismatch
     * with the stored value therefore runs onCheckedChanged, which commits the same value back and
     * starts a list rebuild.
     */
    public void updateProcessCheckBox(){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if(sharedPref.getBoolean("monitoring_process", true)){
    		this.processCheckBox.setChecked(true);
        }else{
    		this.processCheckBox.setChecked(false);
        }
    }

    /**
     * With monitoring off, the title is blanked, unfocusable and unclickable. Otherwise it shows
     * the earliest and latest created times in the app table within the chosen term, joined by a
     * dash, and tapping it opens the term dialog.
     */
    public void makeTitle(Context context){
    	String str = "";
    	if(!PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getBoolean("monitoring_process", true)){
            this.termTextView = (TextView)findViewById(R.id.ListTitle);
            this.termTextView.setText("");
        	this.termTextView.setFocusable(false);
        	this.termTextView.setOnClickListener(null);
            return;
    	}
    	     
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	int select_term = sp.getInt("select_term", 24);
		// The cutoff is in epoch seconds, select_term hours back from now. The default of 24
		// reaches back 86,400 seconds, and only rows strictly newer than the cutoff count.
		String where = System.currentTimeMillis()/1000-(select_term*60*60) + "<created";

		DBHelper dbhelper = new DBHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		
		// An aggregate query returns one row even when no row matches. dateShortConvert turns a
		// time of 0 or less into an empty string.
		Cursor cursor = db.query("app", new String[]{"MIN(created)"}, where, null, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
    		str += dateShortConvert(context, cursor.getInt(0));
    	}
		cursor.close();

		cursor = db.query("app", new String[]{"MAX(created)"}, where, null, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
    		str += " - "+dateShortConvert(context, cursor.getInt(0));
    	}
		cursor.close();
		
        this.termTextView = (TextView)findViewById(R.id.ListTitle);
        this.termTextView.setText(str);
    	this.termTextView.setFocusable(true);
    	this.termTextView.setOnClickListener(this);
    }
    
    /**
     * Every converter below takes epoch seconds and multiplies by 1000 to build a Date. This one
     * uses a fixed pattern, whatever the device's format settings.
     */
    public static String dateDebugConvert(long time){
		return dateConvert(time, "yyyy/MM/dd HH:mm:ss");
    }
    
    /**
     * A time of 0 or less gives an empty string. Otherwise the result is the device's short date
     * and time formats joined by a space.
     */
    public static String dateFullConvert(Context context, long time){
    	if(time <= 0){
    		return "";
    	}
		Date date = new Date(time*1000);
		return DateFormat.getDateFormat(context).format(date)+" "+
				DateFormat.getTimeFormat(context).format(date);
	}
    
    /**
     * Same as dateFullConvert, but with the device's medium date format.
     */
    public static String convertMediumDate(Context context, long time){
    	if(time <= 0){
    		return "";
    	}
		Date date = new Date(time*1000);
		return DateFormat.getMediumDateFormat(context).format(date)+" "+
				DateFormat.getTimeFormat(context).format(date);
	}
    
	/**
	 * Same as convertMediumDate, but with the year removed by getShortDate.
	 */
	public static String convertShortMediumDate(Context context, long time){
	    if(time <= 0){
    		return "";
    	}
		Date date = new Date(time*1000);
		return getShortDate(context, date)+" "+
				DateFormat.getTimeFormat(context).format(date);
	}

	public static String dateConvert(long time, String format){
		if(time <= 0){
    		return "";
    	}
    	Date date = new Date(time*1000);
    	// SimpleDateFormat built this way uses the default locale and the default time zone.
    	java.text.DateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(date);
    }

   /**
    * Gives the year-less medium date plus a 24-hour HH:mm time, whatever the device's 12 or 24
    * hour setting.
    */
   public static String dateShortConvert(Context context, long time){
    	if(time <= 0){
    		return "";
    	}
    	Date date = new Date(time*1000);
    	return getShortDate(context, date)+" "+
				getShortTime(context, date);
    }
    
    /**
     * Removes the first run of four digits together with the non-word characters on both sides.
     * Java's \W is ASCII-based by default, so a character such as 年 counts as non-word and goes
     * too: a yyyy年M月d日 date keeps only M月d日, and an MMM d, yyyy date loses the comma, space and
     * year. A format with no four-digit run comes back unchanged.
     */
    public static String getShortDate(Context context, Date date) {
        java.text.DateFormat dtf = DateFormat.getMediumDateFormat(context); 
        String str = dtf.format(date);
        // remove the year part
        Pattern p = Pattern.compile("\\W*[0-9]{4}\\W*");
        Matcher m = p.matcher(str);
        return m.replaceFirst("");
    }

    public static String getShortTime(Context context, Date date) {
    	java.text.DateFormat dtf = new SimpleDateFormat("HH:mm"); 
        String str = dtf.format(date);
        return str;
    }
    
	/**
	 * Below 60 the result is minutes only; from 60 on it is hours and minutes, never days. For
	 * example, 135 gives 2, the hour label, 15, the minute label. The labels come from string
	 * resources, and no spaces are added.
	 */
	public static String minuteConvert(Context context, int minute){
		if(minute < 60){
			return minute+context.getString(R.string.minute);
		}
		int min = minute%60;
		int hour = minute/60;
		return hour+context.getString(R.string.hour)+min+context.getString(R.string.minute);
	}
	
	/**
	 * Days appear only from 2880 minutes, which is two days. For example, 2879 gives 47 hours 59
	 * minutes, and 3000 gives hour 50, which splits into day 2, hour 2, minute 0.
	 */
	public static String minuteLongConvert(Context context, int minute){
		if(minute < 60){
			return minute+context.getString(R.string.minute);
		}else if(minute < 60*24*2){
			int min = minute%60;
			int hour = minute/60;
			return hour+context.getString(R.string.hour)+min+context.getString(R.string.minute);
		}
		int min = minute%60;
		int hour = minute/60;
		int day = hour/24;
		hour = hour%24;
		return day+context.getString(R.string.day)+hour+context.getString(R.string.hour)+min+context.getString(R.string.minute);
	}
	
	/**
	 * Joins the lines with \n and adds no trailing newline. Any failure is printed and the method
	 * returns whatever text was read up to then, which is empty if the file could not be opened.
	 */
	public static String getFileText(String fileName){
		String text = "";
		try {
			FileReader fileReader = new FileReader(fileName);
			BufferedReader reader = new BufferedReader(fileReader);
			String line = "";
			while((line = reader.readLine()) != null){
				if(text.length() > 0) text += "\n";
				text += line;
			}
			reader.close();
			fileReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
    /**
     * Returns local midnight of the current day in epoch seconds. The millisecond field is not
     * reset, but the division by 1000 drops it.
     */
    public static long getTodayStartTime(){
    	Calendar today = Calendar.getInstance();
    	today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
    	return today.getTimeInMillis()/1000;
    }
    
    /**
     * Refreshes both widget providers, one after the other.
     */
    public static void updateWidget(Context context){
    	BatteryMixWidgetProvider.updateWidget(context);
    	BatteryMixWidgetDetailProvider.updateWidget(context);
    }
    
	/**
	 * True only when the usage-stats query over the last 24 hours (86,400,000 ms) returns at least
	 * one entry. A null or empty map, or any exception, gives false, and onCheckedChanged takes
	 * false as usage access not being granted. Because isCannotUseRunningAppProcess is true on
	 * every path, the query runs on every call.
	 */
	public static boolean enableUsageAccess(Context context) {
		boolean isCannotUseRunningAppProcess = isCannotUseRunningAppProcess(context);
		if(isCannotUseRunningAppProcess){
			try {
				UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
				Map<String, android.app.usage.UsageStats> stats = manager.queryAndAggregateUsageStats(
					System.currentTimeMillis() - (1000 * 60 * 60 * 24), System.currentTimeMillis());
				if ((stats != null) && (stats.size() > 0)) {
					Log.d("UsageStatsManager" , "size:"+stats.size());
					return true;
				}else if (stats != null) {
					Log.d("UsageStatsManager" , "size:"+stats.size());
				}else{
					Log.d("UsageStatsManager" , "null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("UsageStatsManager" , "Exception");
			}
		}
		return false;
	}
	
	/**
	 * Returns true on every path. The metadata value is read but does not affect the result, and
	 * lookup errors are ignored.
	 */
	public static boolean isCannotUseRunningAppProcess(Context context){
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			info.metaData.getBoolean("batterymix_force_api22");
		} catch (Exception e) {}
		return true;
	}

	/**
	 * When the metadata bundle is readable, its batterymix_research_monitor value decides, and an
	 * absent key gives false. The class-name test runs only when the lookup throws, which includes
	 * an app with no metadata bundle.
	 */
	public static boolean isRM(Context context){
		ApplicationInfo info;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getBoolean("batterymix_research_monitor");
		} catch (Exception e) {
		}
		// Strips the package prefix from the context's class name and tests what is left.
		if(context.getClass().getName().replace("jp.elnedor_f.","").startsWith("batterymix_rm")){
			return true;
		}
		return false;
	}
	/**
	 * False whenever the metadata cannot be read.
	 */
	public static boolean isRMDebug(Context context){
		ApplicationInfo info;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getBoolean("batterymix_research_monitor_debug");
		} catch (Exception e) {
		}
		return false;
	}
	public static void enableRM(Context context, boolean isPurchase){
		// Has an effect only when isPurchase is true: it makes sure the shared Battery exists,
		// then refreshes its notification.
		if(isPurchase){
			if(BatteryMixApplication.battery == null){
				BatteryMixApplication.battery = new Battery(context);
			}
			BatteryMixApplication.battery.notification(context);
		}
	}
	
	public static void startResearchMonitor(Context context){
		
	}
	/**
	 * All three values must be set: authorization true, a birth year above 0 and a sex other than
	 * USERSEX_UNKNOWN. The defaults (false, 0, unknown) keep the result false. These static
	 * synchronized methods share the class lock, so a read here does not interleave with the
	 * setters below.
	 */
	public static synchronized boolean isResearchMonitorCompleted(Context context){
		boolean isResearchMonitorAuthorization = isResearchMonitorAuthorization(context);
		int birthYear = getResearchMonitorBirthYear(context);
		int sex = getResearchMonitorSex(context);
		if( isResearchMonitorAuthorization == true
				&& birthYear > 0
				&& sex != USERSEX_UNKNOWN ){
			return true;
		}
		return false;
	}
	public static synchronized boolean isResearchMonitorAuthorization(Context context){
		boolean result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterymix_researchmonitor_authorization", false);
		return result;
	}
	public static synchronized void setResearchMonitorAuthorization(Context context, boolean isAuthorization){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("batterymix_researchmonitor_authorization", isAuthorization);
		editor.commit();
	}
	public static synchronized int getResearchMonitorBirthYear(Context context){
		int result = PreferenceManager.getDefaultSharedPreferences(context).getInt("batterymix_researchmonitor_birthyear", 0);
		return result;
	}
	public static synchronized int getResearchMonitorSex(Context context){
		int result = PreferenceManager.getDefaultSharedPreferences(context).getInt("batterymix_researchmonitor_sex", USERSEX_UNKNOWN);
		return result;
	}
	/**
	 * Both values are written in a single commit.
	 */
	public static synchronized void setResearchMonitorBirthYearAndSex(Context context, int birthYear, int sex){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("batterymix_researchmonitor_birthyear", birthYear);
		editor.putInt("batterymix_researchmonitor_sex", sex);
		editor.commit();
	}

	/**
	 * Same pattern as isRM: readable metadata decides, and the class-name test is used only when
	 * the lookup throws.
	 */
	public static boolean isPro(Context context){
       try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getBoolean("batterymix_promode");
        } catch (Exception e) {
		}
       if(context.getClass().getName().replace("jp.elnedor.","").startsWith("batterymix_pro")){
			return true;
		}
		return false;
	}
       
    // Called when the premium subscription is confirmed
    void enablePremium(boolean isPurchase){
		// Nothing happens for false. True makes sure the shared Battery exists and refreshes its
		// notification from this activity.
		if(isPurchase){
			if(BatteryMixApplication.battery == null){
				BatteryMixApplication.battery = new Battery(this);
			}
			BatteryMixApplication.battery.notification(this);
		}
	}

	/**
	 * Unlike isPro, a failed lookup returns true here. A readable bundle without the key returns
	 * false.
	 */
	public static boolean isBillingChackable(Context context){
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getBoolean("batterymix_billing_chackable");
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Epoch seconds of the last successful subscription check. It is 0 when no check has run or
	 * after a check found no subscription, and BillingUtility_v3.start skips work within three
	 * days of it.
	 */
	public static synchronized long getExpireCheckTime_v3(Context context){
		long result =  PreferenceManager.getDefaultSharedPreferences(context).getLong("expire_check_time_v3", 0);
		return result;
	}
	public static synchronized void setExpireCheckTime_v3(Context context, Long time){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong("expire_check_time_v3", time);
		editor.commit();
	}

	/**
	 * Purchase time in epoch seconds. isPurchase_v3 treats any value above 0 as purchased, and a
	 * failed check resets it to 0.
	 */
	public static synchronized long getPurchaseTime_v3(Context context){
		long result =  PreferenceManager.getDefaultSharedPreferences(context).getLong("purchase_time_v3", 0);
		return result;
	}
	public static synchronized void setPurchaseTime_v3(Context context, Long time){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong("purchase_time_v3", time);
		editor.commit();
	}

	public static synchronized boolean isPurchase_v3(Context context){
		if(getPurchaseTime_v3(context) > 0){
			return true;
		}
		return false;
	}

	/**
	 * The inner helper's listeners call shutdown and queryInventoryAsync through this outer field,
	 * not through their own instance.
	 */
	private BillingUtility_v3 billingUtility_v3;

	/**
	 * Checks the subscription: start sets up IabHelper and queries the inventory. The result
	 * either records the purchase or shows a dialog offering a purchase or the free app. Purchase
	 * results come back through onActivityResult.
	 */
	private class BillingUtility_v3 {

		/**
		 * Request code for the purchase flow. BatteryMix.onActivityResult routes results with this
		 * code to this helper.
		 */
		static final int RC_REQUEST = 10001;
		static final String PREMIUM_ITEM = "jp.elnedor.batterymix_pro.item1";
		private final String FREE_PACKAGE_NAME = "jp.elnedor.battery_mix";
		BatteryMix activity;

		IabHelper iabHelper = null;
		ProgressDialog progressDialog = null;
		AlertDialog.Builder alertDialogBuilder = null;

		BillingUtility_v3(BatteryMix activity){
			this.activity = activity;
		}

		void start(){
			long currentTime = System.currentTimeMillis()/1000;
			long purchaseTime = getPurchaseTime_v3(activity);
			long checkTime = getExpireCheckTime_v3(activity);
			// check again only after 3 days
			if(currentTime < checkTime + (60*60*24*3)){
				Log.d(getClass().getName(), "skip");
				return;
			}
			// The first call creates the helper and starts setup, and the setup listener then
			// queries the inventory. Later calls query directly only when setup is done and no
			// async operation is running. Otherwise they do nothing.
			if(iabHelper == null){
				Log.d(getClass().getName(), "new IabHelper(activity);");
				iabHelper = new IabHelper(activity);
				iabHelper.enableDebugLogging(true);
				iabHelper.startSetup(mOnIabSetupFinishedListener);
			}else if(iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()){
				Log.d(getClass().getName(), "iabHelper.queryInventoryAsync");
				iabHelper.queryInventoryAsync(billingUtility_v3.mGotInventoryListener);
			}
		}

		void onActivityResult(int requestCode, int resultCode, Intent data){
			// With no helper, the result is dropped. Otherwise the helper gets it first, and
			// unhandled results go to the superclass implementation, not BatteryMix's override, so
			// they cannot loop back here.
			if (iabHelper == null) return;
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				BatteryMix.super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(getClass().getName(), "onActivityResult handled by IABUtil.");
			}
		}

		void stop(){
			// Disposes the helper and clears the field, so a later start sets up a new one.
			if (iabHelper != null) {
				iabHelper.dispose();
				iabHelper = null;
			}
		}

		IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(getClass().getName(), "Setup finished.");

				// A setup failure shows a toast and then shuts down, which also finishes the
				// activity.
				if (!result.isSuccess()) {
					Toast.makeText(activity,
							R.string.billing_error03_billing_unavailable,
							Toast.LENGTH_SHORT).show();
					billingUtility_v3.shutdown();
					return;
				}

				Log.d(getClass().getName(), "Setup successful. Querying inventory.");
				iabHelper.queryInventoryAsync(billingUtility_v3.mGotInventoryListener);
			}
		};

		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(getClass().getName(), "Query inventory finished.");
				if (result.isFailure()) {
					Toast.makeText(activity,
							R.string.billing_error02_service_unavailable,
							Toast.LENGTH_SHORT).show();
					billingUtility_v3.shutdown();
					return;
				}

				Log.d(getClass().getName(), "Query inventory was successful.");

				Purchase premiumPurchase = inventory.getPurchase(PREMIUM_ITEM);
				// A purchase counts only when it is present and accepted by
				// verifyDeveloperPayload.
				boolean subscribedToItem = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
				Log.d(getClass().getName(), "User " + (subscribedToItem ? "HAS" : "DOES NOT HAVE") + " subscription.");

				// On success, now is stored as the check time, which starts the three-day skip,
				// along with the purchase time in seconds. Otherwise both are reset to 0 so the
				// next start checks again, and the purchase-or-free dialog is shown.
				if (subscribedToItem) {
					long currentTime = System.currentTimeMillis()/1000;
					long purchaseTime = premiumPurchase.getPurchaseTime()/1000;//ミリ秒を秒に変換
					setExpireCheckTime_v3(activity, currentTime);
					setPurchaseTime_v3(activity, purchaseTime);
					enablePremium(true);
				} else {
					setExpireCheckTime_v3(activity, Long.valueOf(0));
					setPurchaseTime_v3(activity, Long.valueOf(0));
					forcedTermination();
				}
			}
		};

		boolean verifyDeveloperPayload(Purchase p){
			// Only purchase state 0 is accepted; any other state counts as not subscribed.
			if(p.getPurchaseState() == 0){
				return true;
			}
			return false;
		}

		/**
		 * Posting to a Handler shows the dialog from the message queue, not from the caller's
		 * stack. The non-null builder works as an open-dialog flag, so repeated calls show one
		 * dialog, and each button or a cancel clears it.
		 */
		synchronized void forcedTermination(){
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					if(alertDialogBuilder != null) return;
					alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(R.string.billing_dialog_title);
					alertDialogBuilder.setMessage(R.string.billing_dialog_message);

					alertDialogBuilder.setPositiveButton(R.string.billing_dialog_to, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							// Starts a subscription purchase. Its result returns through
							// onActivityResult with RC_REQUEST and then reaches
							// mPurchaseFinishedListener.
							iabHelper.launchPurchaseFlow(activity, PREMIUM_ITEM, "subs", RC_REQUEST, mPurchaseFinishedListener, "");
							alertDialogBuilder = null;
						}
					});

					alertDialogBuilder.setNegativeButton(R.string.billing_dialog_free, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							// Opens the free package's store page. If no app handles the market
							// scheme, it falls back to the web store address.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+FREE_PACKAGE_NAME)));
							} catch(ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+FREE_PACKAGE_NAME)));
							}
							alertDialogBuilder = null;
						}
					});

					alertDialogBuilder.setCancelable(true);
					// Cancelling clears the flag, finishes the activity and disposes the helper.
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							alertDialogBuilder = null;
							finish();
							shutdown();
						}
					});
					alertDialogBuilder.create().show();
				}
			});
		}

		private void showLoading(){
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					// Shows at most one spinner at a time, and the user cannot cancel it.
					if(progressDialog != null) return;
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getText(R.string.billing_loading));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			});
		}

		private void hideLoading(){
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					// Does nothing when no spinner is showing, and clears the field so a later
					// showLoading can show a new one.
					if(progressDialog == null) return;
					progressDialog.dismiss();
					progressDialog = null;
				}
			});
		}

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(getClass().getName(), "Purchase finished: " + result + ", purchase: " + purchase);
				// A failed purchase shows a toast and reopens the choice dialog. A purchase that
				// fails the state check instead shows a toast, shuts down and finishes the
				// activity.
				if (result.isFailure()) {
					Toast.makeText(activity,
							R.string.billing_error04_item_unavailable,
							Toast.LENGTH_SHORT).show();
					forcedTermination();
					return;
				}
				else if (!verifyDeveloperPayload(purchase)) {
					Toast.makeText(activity,
							R.string.billing_error05_developer_error,
							Toast.LENGTH_SHORT).show();
					billingUtility_v3.shutdown();
					return;
				}

				Log.d(getClass().getName(), "Purchase successful.");

				// Only the premium SKU is recorded. The stored times are set the same way as on
				// the inventory path.
				if (purchase.getSku().equals(PREMIUM_ITEM)) {
					long currentTime = System.currentTimeMillis()/1000;
					long purchaseTime = purchase.getPurchaseTime()/1000;//ミリ秒を秒に変換
					setExpireCheckTime_v3(activity, currentTime);
					setPurchaseTime_v3(activity, purchaseTime);
					enablePremium(true);
				}
			}
		};

		private void shutdown() {
			// Disposes the helper, then finishes the activity through a posted runnable, so the
			// finish runs after the current callback returns.
			if (iabHelper != null) {
				iabHelper.dispose();
				iabHelper = null;
			}
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					activity.finish();
				}
			});
		}
	}
}
