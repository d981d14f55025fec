package tv.wpn.biokoda.android.emitfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.wpn.biokoda.android.emitfree.browser.Request;
import tv.wpn.biokoda.android.emitfree.browser.RequestTask;
import tv.wpn.biokoda.android.emitfree.browser.SecureRequest;
import tv.wpn.biokoda.android.emitfree.servers.KeyStore;
import tv.wpn.biokoda.android.emitfree.servers.MulticastAnnouncer;
import tv.wpn.biokoda.android.emitfree.servers.PinCheckTask;
import tv.wpn.biokoda.android.emitfree.servers.SaveServerTask;
import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.servers.ServerListAdapter;
import tv.wpn.biokoda.android.emitfree.util.AdFreeCounter;
import tv.wpn.biokoda.android.emitfree.util.ContextHolder;
import tv.wpn.biokoda.android.emitfree.util.HexCodec;
import tv.wpn.biokoda.android.emitfree.util.IndeterminateProgressDialog;
import tv.wpn.biokoda.android.emitfree.util.SplashDialogManager;

/**
 * Connection activity displays list of currently found servers
 * 
 * It displays a list of servers found by discovery every time
 * activity is resumed. List is also refresh via Refresh menu option.
 * It also allows exiting of application,  adding of custom server
 * and navigation to settings activity 
 *
 */
public class ConnectionActivity extends Activity implements com.google.ads.e {
	/**
	 * Emit application context
	 */
	Emit app=null;
	/**
	 * List of servers found during discovery
	 */
	ArrayList<Server> servers=null;
	/**
	 * helper created when activity is resumed
	 */
	private ContextHolder adHelper=null;
	/**
	 * google ads
	 */
	private AdView adView;
	/**
	 * house ad
	 */
	private ImageView emitAdView;
	/**
	 * server discovery
	 */
	private MulticastAnnouncer serverDiscovery=null;
	/**
	 * progress dialog shown during pairing and login operation
	 */
	private IndeterminateProgressDialog progressDialog=null;
	/**
	 * boolean flag to check if long running task was cancelled
	 */
	public boolean cancelled=false;
	/**
	 * ListView with list of servers
	 */
	private ListView serverList;
	/**
	 * Server adapter for serverList
	 */
	private ServerListAdapter serverAdapter;
	/**
	 * TextView which says select server
	 */
	private TextView itemText;
	/**
	 * TextView which redirects to file browser
	 */
	private TextView downloadedItemsView;
	/**
	 * Plus ad view
	 */
	private TextView plusAdView;
	/**
	 * shown when there are no found servers
	 */
	private ScrollView noServersView;
	/**
	 * Instance of running ConnectionActivity activity
	 */
	public static ConnectionActivity instance;
	/**
	 * Flag to prevent showing splash screen again
	 */
	private boolean splashShown;
	/**
	 * timeout handler. It is used for displaying no servers found message
	 */
	private Handler handler;
	/**
	 * Runnable executed after 5 seconds with no servers found
	 */
	private Runnable timeoutTask=new ConnectionEmptyCheckRunnable(this);
	/**
	 * Long click on server item for context options
	 */
	AdapterView.AdapterContextMenuInfo contextMenuInfo;
	
	/**
	 * OnItemClickListener for serverList ListView
	 */
	private AdapterView.OnItemClickListener itemClickListener=new ServerItemClickListener(this);
	private View.OnClickListener downloadClickListener=new ConnectionOpenDownloadsListener(this);
	
	/**
	 * Connects to the given server. PIN servers are checked with the stored
	 * key (or by PIN check if no key is stored), other servers get a
	 * configuration request.
	 * @param activity connection activity
	 * @param server server to connect to
	 */
	static void connectToServer(ConnectionActivity activity, Server server) {
		activity.showProgress(activity.getResources().getString(R.string.waitForServer));
		if (server!=null&&server.type!=null&&server.type.equals("PIN")) {
			activity.showProgress(activity.getResources().getString(R.string.waitForServer));
			String udid=Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			activity.app.deviceId=udid;
			activity.app.secureConnection=true;
			String checkURL="http://"+server.ip+":"+server.port+String.format("/c/%s/",udid);
			String keyStr=KeyStore.getKey(activity, server);
			if (keyStr!=null&&keyStr.length()!=0) {
				activity.app.key=HexCodec.fromHex(keyStr);
				new RequestTask(activity).execute(new Request[]{new SecureRequest("secureCheck", checkURL, "", "", "", "", "/cfg", "", activity.app.key)});
			} else {
				activity.checkSecureServer();
			}
		} else {
			String udid=Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			activity.app.deviceId=udid;
			activity.app.secureConnection=false;
			String configURL="http://"+server.ip+":"+server.port+"/cfg";
			new RequestTask(activity).execute(new Request[]{new Request("test", configURL, "", "", "")});
		}
	}
	/**
	 * Add server to the list and saves to persistent store.
	 * Only if server is not already added
	 * @param server server to be added
	 */
	private void addServer(Server server,boolean shouldSave) {
		if (server==null||server.ip==null||server.ip.length()==0) return;
		Iterator<Server> it=servers.iterator();
		while (it.hasNext()) {
			Server iServer=it.next();
			if (iServer.isSameId(server)&&iServer.isSameIp(server)) {
				if (server.priority>iServer.priority) {
					it.remove();//remove it only if new server is of higher priority
					break;
				} else {
					return;
				}
			}
		}
		servers.add(server);
		serverAdapter.notifyDataSetChanged();
		showSelectServerPrompt();
		if (shouldSave&&(server.type.equals("USER")||server.type.equals("PIN"))) {
			saveStoredServers();
		}
	}
	
	private int indexOfServer(Server newServer) {
		int index=0;
		Iterator<Server> it=servers.iterator();
		while (it.hasNext()) {
			Server iServer=it.next();
			if (iServer.isSameNonEmptyId(newServer)) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	
	/**
	 * Displays progress modal dialog if it is not already shown
	 * 
	 * @param message message displayed in dialog
	 */
	private void showProgress(String message) {
		cancelled = false;
		if (progressDialog == null) {
			createProgressDialog();
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	/**
	 * Starts server discovery
	 */
	private void refreshServers() {
		if (servers==null) {
			servers=new ArrayList<Server>();
			serverAdapter=new ServerListAdapter(this,servers);
			serverAdapter.setNotifyOnChange(true);
		} else {
			servers.clear();
			serverAdapter.clear();
			serverAdapter.setNotifyOnChange(true);
		}
		// a fresh announcer: the stopped one's listener closes that announcer's sockets as it ends
		if (serverDiscovery!=null) {
			serverDiscovery.stop();
		}
		serverDiscovery= new MulticastAnnouncer(this);
		serverDiscovery.start();
		showSelectServerPrompt();
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask,5000);
		loadStoredServers();
		loadStoredPinServers();
	}
	
	private void showSelectServerPrompt() {
		itemText.setText(R.string.selectServer);
		noServersView.setVisibility(View.GONE);
	}
	/**
	 * Loads stored custom servers into the server list
	 */
	private void loadStoredServers() {
		SharedPreferences mPreferences = getSharedPreferences("EMIT_STORED_PREFERENCES", MODE_PRIVATE);
		String serversJSON=mPreferences.getString("StoredServers", "{}");
		
		try {
			JSONObject jObject=new JSONObject(serversJSON);
			if (jObject.has("servers")) {
				
				JSONArray serverArray=jObject.getJSONArray("servers");
				for (int i=0;i<serverArray.length();i++) {
					JSONArray serverItem=serverArray.getJSONArray(i);
					String name=serverItem.optString(0);
					String ip=serverItem.optString(1);
					String port=serverItem.optString(2);
					if (port.length()==0) {
						port="1554";
					}
					String type=serverItem.optString(3);
					if (type.length()==0) {
						type="USER";
					}
					String id=serverItem.optString(4);
					addServer(new Server(name,ip,port,type,4,id),false);
					Log.i("Emit", "Add : "+name);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void loadStoredPinServers() {
		SharedPreferences mPreferences = getSharedPreferences("EMIT_STORED_PREFERENCES", MODE_PRIVATE);
		String serversJSON=mPreferences.getString("StoredServers", "{}");
		try {
			JSONObject jObject=new JSONObject(serversJSON);
			if (jObject.has("pinservers")) {
				JSONArray serverArray=jObject.getJSONArray("pinservers");
				for (int i=0;i<serverArray.length();i++) {
					JSONArray serverItem=serverArray.getJSONArray(i);
					String name=serverItem.optString(0);
					String ip=serverItem.optString(1);
					String port=serverItem.optString(2);
					if (port.length()==0) {
						port="1554";
					}
					String type=serverItem.optString(3);
					if (type.length()==0) {
						type="PIN";
					}
					String id=serverItem.optString(4);
					String pin=serverItem.optString(5);
					addServer(new Server(name,ip,port,type,2,id,pin),false);
					Log.i("Emit", "Add : "+name);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores user and PIN servers of the server list to persistent storage
	 */
	private void saveStoredServers() {
		SharedPreferences mPreferences = getSharedPreferences("EMIT_STORED_PREFERENCES", MODE_PRIVATE);
	    SharedPreferences.Editor editor = mPreferences.edit();
	    //servers have name,ip,port,type and id
	    JSONObject jObject=new JSONObject();
	    try {
			JSONArray userServers=new JSONArray();
			JSONArray pinServers=new JSONArray();
			for (int i=0;i<servers.size();i++) {
				Server server=servers.get(i);
				if (server.type.equals("USER")) {
					JSONArray serverItem=new JSONArray();
					serverItem.put(0,server.name);
					serverItem.put(1,server.ip);
					serverItem.put(2, server.port);
					serverItem.put(3,server.type);
					serverItem.put(4,server.id);
					userServers.put(serverItem);
				}
				else if (server.type.equals("PIN")){
					JSONArray serverItem=new JSONArray();
					serverItem.put(0,server.name);
					serverItem.put(1,server.ip);
					serverItem.put(2, server.port);
					serverItem.put(3,server.type);
					serverItem.put(4,server.id);
					serverItem.put(5,server.pin);
					pinServers.put(serverItem);
				}
			}
			jObject.putOpt("servers", userServers);
			jObject.putOpt("pinservers", pinServers);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    editor.putString("StoredServers",jObject.toString());
	    editor.commit();
	}
	/**
	 * Opens browsing activity and hides opened progress 
	 * dialogs
	 */
	private void openBrowser() {
		// read before dismissProgress resets it
		if (!cancelled) {
			Intent browseIntent = new Intent();
			browseIntent.setClass(instance, BrowseActivity.class);
			startActivity(browseIntent);
		}
		dismissProgress();
	}
	/**
	 * Starts PIN check for the current server
	 */
	final void checkSecureServer() {
		new PinCheckTask(this).execute(new String[]{app.currentServer.pin});
	}
	
	/**
	 * Creates progress dialog but does not show it
	 */
	private void createProgressDialog() {
		if (progressDialog==null) {
			progressDialog=new IndeterminateProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new ConnectionCancelListener(this));
		}
	}
	
	/**
	 * Hides opened progress dialog
	 */
	private void dismissProgress() {
		cancelled=false;
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shows the counter in the plus ad view
	 */
	private void loadPlusAd() {
		if (plusAdView==null) {
			plusAdView=(TextView) findViewById(R.id.plusAdConnectionView);
		}
		AdFreeCounter.showCount(this, plusAdView);
	}
	
	/**
	 * Displays no servers found view
	 */
	public final void showNoServers() {
		itemText.setText(R.string.noServer);
		noServersView.setVisibility(View.VISIBLE);
	}
	/**
	 * removes server from servers array and adapter arr
	 * @param index index in server array that will be removed
	 */
	public final void removeServer(int index) {
		if (index>=0&&index<servers.size()) {
			Server server=servers.get(index);
			String type=server.type;
			servers.remove(index);
			serverAdapter.notifyDataSetChanged();
			// refresh display
			if (servers.size() == 0) {
				showNoServers();
			}
			if (type.equals("USER")||type.equals("PIN")) {
				saveStoredServers();
			}
			if (type.equals("PIN")) {
				String serverId=server.id;
				if (serverId!=null&&serverId.length()>0) {
					SharedPreferences mPreferences = getSharedPreferences("EMIT_STORED_PREFERENCES", MODE_PRIVATE);
					String storedJsonString=mPreferences.getString("EmitKeys", "{}");
					try {
						JSONObject jObject=new JSONObject(storedJsonString);
						if (jObject.has(serverId)) {
							jObject.remove(serverId);
							SharedPreferences.Editor editor=mPreferences.edit();
							editor.putString("EmitKeys", jObject.toString());
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	/**
	 * Replaces server in server array with new settings
	 * @param index server index
	 * @param newServer new server settings
	 */
	public final void replaceServer(int index, Server newServer) {
		servers.set(index, newServer);
		serverAdapter.notifyDataSetChanged();
	    if (newServer.type.equals("USER")||newServer.type.equals("PIN")) {
	    	saveStoredServers();
	    }
	}
	/**
	 * Handles server configuration given in input string.
	 * JSON with configuration is parsed, the current server is updated and
	 * either a secure test request or the server setup is started
	 * @param responseBody string containing JSON with server information
	 */
	public final void handleServerConfig(String responseBody) {
		try {
			JSONObject configuration=new JSONObject(responseBody);
			String ip=configuration.getString("ip");
			String serverPort=configuration.getString("port");
			String serverId=configuration.getString("srvid");
			String key=configuration.getString("k");
			Server oldServer=app.currentServer;
			Server newServer=new Server(oldServer.name,ip,serverPort,
					oldServer.type,oldServer.priority,
					oldServer.id,oldServer.pin);
			app.currentServer=newServer;
			int index=indexOfServer(newServer);
			if (index==-1) {
				addServer(newServer);
			} else {
				replaceServer(index, newServer);
			}
			String keyStr=KeyStore.getKey(this, serverId);
			if (keyStr!=null&&keyStr.length()!=0) {
				app.key=HexCodec.fromHex(keyStr);
			} else {
				//key was not found for server
				String setupURL="http://"+ip+":"+serverPort+"/csetup";
				new SaveServerTask(this).execute(new String[]{setupURL,key});
				return;
			}
			Server currentServer=app.currentServer;
			
			showProgress(getResources().getString(R.string.waitForServer));
			//browsing with issued certificate
			if (app.key==null||app.key.length==0) {
				keyStr=KeyStore.getKey(this, currentServer);
				if (keyStr==null||keyStr.length()==0) {
					//no saved certificate found. Print error message
					showServerUnavailable();
					return;
				}
				app.key=HexCodec.fromHex(keyStr);
			}
			String udid=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			app.deviceId=udid;
			app.secureConnection=true;
			String testURL="http://"+currentServer.ip+":"+currentServer.port+String.format("/c/%s/",udid);
			SecureRequest rq=new SecureRequest("secureTest", testURL, "", "", "","", "/cfg", "",app.key);
			new RequestTask(this).execute(new Request[]{rq});
		} catch (JSONException e) {
			e.printStackTrace();
			showServerUnavailable();
		}
	}
	/**
	 * Successful pairing means that new certificate was fetched from server.
	 * Certificate is saved to key store and application navigates
	 * to BrowsingActivity
	 * 
	 * @param name server name
	 * @param id server id
	 * @param key certificate in HEX format
	 */
	public final void handlePairingResult(String name, String id, String key) {
		KeyStore.saveKey(this, id, key,app.currentServer.pin);
		Server currentServer=app.currentServer;
		Server newServer=new Server(name, currentServer.ip, currentServer.port, currentServer.type, currentServer.priority, currentServer.id, currentServer.pin);
		app.currentServer=newServer;
		int index=indexOfServer(newServer);
		if (index==-1) {
			addServer(newServer);
		} else {
			replaceServer(index, newServer);
		}
		app.key=HexCodec.fromHex(key);
		openBrowser();
	}
	/**
	 * Analyze response from server.
	 * JSON with password requirement is parsed and server id is extracted.
	 * 
	 * If password is needed the user is prompted for it, otherwise
	 * browsing activity is opened.
	 * 
	 * If security PIN is used password dialog is immediately opened
	 * @param resp response of the finished request
	 */
	public final void handleBrowserResult(Request resp) {
		if (cancelled) {
			dismissProgress();
			return;
		}
		if (resp==null||resp.getResponse().length()<=0) {
			if (app.currentServer.type.equals("PIN")&&resp.getType().equals("secureCheck")) {
				checkSecureServer();
			} else {
				dismissProgress();
				Toast.makeText(this, R.string.serverNotAvailable, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (app.currentServer.type.equals("PIN")&&resp.getType().equals("secureTest")) {
				openBrowser();
				return;
			}
			boolean passwordReq=false;
			try {
				JSONObject jObject=new JSONObject(resp.getResponse());
				if (jObject.has("password")) {
					passwordReq=jObject.getBoolean("password");
				}
				if ((app.currentServer.id==null||
							app.currentServer.id.length()==0)
						&&jObject.has("id")) {
					app.currentServer.id=jObject.getString("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//password is not needed, open browser activity
			if (passwordReq==false) {
				openBrowser();
			} else {
				if (app.currentServer.type.equals("PIN")) {
					openPinPassword();
				} else {
					Intent passwordIntent = new Intent(this, PasswordActivity.class);
					passwordIntent.putExtra("passwordType", 0);
					passwordIntent.putExtra("passwordServerID", app.currentServer);
					startActivityForResult(passwordIntent, 0);
					return;
				}
			}
		}
	}
	/**
	 * Adds server to the end of list
	 * @param server server to add 
	 */
	public final void addServer(Server server) {
		addServer(server,true);
	}
	/**
	 * Starts activity in which user can enter password
	 */
	public final void openPinPassword() {
		Intent passwordIntent = new Intent(this, PasswordActivity.class);
		passwordIntent.putExtra("passwordType", 2);
		passwordIntent.putExtra("passwordPin", app.currentServer.pin);
		startActivityForResult(passwordIntent, 2);
	}
	/**
	 * Displays server unavailable message
	 */
	public final void showServerUnavailable() {
		dismissProgress();
		Toast.makeText(this, R.string.serverNotAvailable, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Updates the counter and refreshes the plus ad view
	 */
	@Override
	public final void d() {
		AdFreeCounter.incrementCount(this);
		loadPlusAd();
	}
	/**
	 * Shows the house ad in place of the Google ad
	 */
	@Override
	public final void e() {
		emitAdView.setVisibility(View.VISIBLE);
		adView.setVisibility(View.INVISIBLE);
	}
	/**
	 * Shows the Google ad in place of the house ad
	 */
	@Override
	public final void f() {
		emitAdView.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}
	/**
	 * handles result from password activity.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == 1) {
				openBrowser();
			} else {
				dismissProgress();
				Toast.makeText(this, "Login failed!", Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			if (resultCode==1) {
				if (data.hasExtra("passwordResult")) {
					handleServerConfig(data.getStringExtra("passwordResult"));
				}
			} else {
				//if password intent fails return with error
				showServerUnavailable();
			}
		}
	}
	/**
	 * Context selected option (edit, delete or wake on LAN);
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.editServer:
			Server server = servers.get(contextMenuInfo.position);
			Intent editServerIntent = new Intent(this,CustomServerActivity.class);
			if (server.type.equals("USER")) {
				editServerIntent.putExtra("type", "editServer");
			} else if (server.type.equals("PIN")) {
				editServerIntent.putExtra("type", "editPIN");
				editServerIntent.putExtra("pin", server.pin);
			}
			editServerIntent.putExtra("index", contextMenuInfo.position);
			editServerIntent.putExtra("name", server.name);
			editServerIntent.putExtra("ip", server.ip);
			editServerIntent.putExtra("port", server.port);
				startActivity(editServerIntent);
			return true;
		case R.id.deleteServer:
			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
			   builder.setMessage("Are you sure you want to remove?");
			   builder.setPositiveButton("Yes", new ConnectionServerSelectListener(this));
			   builder.setNegativeButton("No", new ConnectionEmptyListener(this));
			   builder.setCancelable(false);
			   builder.setTitle("EMIT");
			   builder.setIcon(R.drawable.icon);

			   AlertDialog alert = builder.create();
			   alert.show();
			return true;
		case R.id.wolServer:
			Server wolServer = servers.get(contextMenuInfo.position);
			Intent wolServerIntent = new Intent(this,WolServerActivity.class);
			wolServerIntent.putExtra("name", wolServer.name);
            wolServerIntent.putExtra("ip", wolServer.ip);
            wolServerIntent.putExtra("port", "9");
            wolServerIntent.putExtra("mac","");
				startActivity(wolServerIntent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * Creates core connection activity views and registers click listeners
	 */
	@SuppressWarnings({"deprecation", "unchecked"})
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT<11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		instance=this;
		handler=new Handler();
		splashShown=false;
		if (savedInstanceState!=null) {
			servers=(ArrayList<Server>) savedInstanceState.getSerializable("connectionServers");
			splashShown=savedInstanceState.getBoolean("connectionSplashScreen");
		}
		if (!splashShown) {
			SplashDialogManager.getInstance().show(this);
			splashShown=true;
		}
		app = (Emit) getApplication();

	    setContentView(R.layout.connections);
	    itemText=(TextView) findViewById(R.id.itemText);
	    itemText.setText(R.string.selectServer);
	    
	    downloadedItemsView=(TextView) findViewById(R.id.connectionDownloadedItems);
		downloadedItemsView.setOnClickListener(downloadClickListener);
		
		plusAdView=(TextView) findViewById(R.id.plusAdConnectionView);
		     
	    serverList = (ListView) findViewById(R.id.serverList);
	    noServersView=(ScrollView) findViewById(R.id.noServers);
	    
	    if (adView==null||emitAdView==null) {
		    emitAdView=(ImageView) findViewById(R.id.emitAdConnectionView);
		    emitAdView.setOnClickListener(new ConnectionRefreshListener(this));
		    
			adView = (AdView)this.findViewById(R.id.adConnectionView);
			adView.a(this);
	    }
	    final com.google.ads.d adRequest = new com.google.ads.d();
	    adView.a(adRequest);
	}
	/**
	 * Context menu construction
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (view.getId() == R.id.serverList) {
			contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Server server = servers.get(contextMenuInfo.position);
			// only user and PIN servers have a context menu
			if (server.type.equals("USER")||server.type.equals("PIN")) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.server_context_menu, menu);
				menu.setHeaderTitle(R.string.contextServerTitle);
			}
		}
	}
	/**
	 * Construction of options menu REFRESH,SETTINGS,EXIT and ADD SERVER
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.connections_menu, menu);
		return true;
	}
	/**
	 * On destroy everything is unregistered and unloaded
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		if (handler!=null) {
			handler.removeCallbacks(timeoutTask);
			handler=null;
		}
		super.onDestroy();
	}
	/**
	 * Clicks on any options menu item
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refreshServers();
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.exit:
			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
			   builder.setMessage("Are you sure you want to quit?")
			          .setPositiveButton("Yes", new ConnectionFinishListener(this))
			          .setNegativeButton("No", new ConnectionNeutralListener(this));
			   builder.setCancelable(false);
			   builder.setTitle("EMIT");
			   builder.setIcon(R.drawable.icon);

			   AlertDialog alert = builder.create();
			   alert.show();
			break;
		case R.id.add_server:
			startActivity(new Intent(this,CustomServerActivity.class));
			break;
		}
		return true;
	}
	/**
	 * when application is paused the timeout handler is unregistered,
	 * discovery is stopped and context menu is unregistered for the
	 * server list view
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (handler!=null) {
			handler.removeCallbacks(timeoutTask);
			handler=null;
		}
		
		if (serverDiscovery!=null) {
			serverDiscovery.stop();
		}
		unregisterForContextMenu(serverList);
	}
	/**
	 * On resume server discovery is invoked and options menu and promotion
	 * is set as well.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		createProgressDialog();
		
		if (servers==null) {
			servers = new ArrayList<Server>();
		}
		if (serverAdapter==null) {
			serverAdapter=new ServerListAdapter(this,servers);
			serverAdapter.setNotifyOnChange(true);
		
			serverList.setAdapter(serverAdapter);
			serverList.setOnItemClickListener(itemClickListener);
		}
		registerForContextMenu(serverList);
		if (adHelper == null) {
			adHelper = new ContextHolder(this);
		}
		loadPlusAd();
		if (handler==null) {
			handler=new Handler();
			handler.postDelayed(timeoutTask,5000);
		}
		refreshServers();
	}
	/**
	 * Save all variables before app is paused or stopped
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SplashDialogManager.getInstance().dismiss();
		outState.putParcelableArrayList("connectionServers", servers);
		outState.putBoolean("connectionSplashScreen", splashShown);
	}
}
