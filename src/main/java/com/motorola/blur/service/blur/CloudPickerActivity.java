/*
 * Lets a user pick which master cloud server the Blur service talks to, from a two-level list of
 * environment groups and their servers. onCreate picks one of two parallel group and server tables
 * depending on global device provisioning. It copies them into the map lists a
 * SimpleExpandableListAdapter needs and installs a click handler that writes the chosen server to
 * the matching config key, but only while no device id is stored. onStart shows the current server
 * and highlights its entry. Both read the static groups and masters, so onCreate must run before
 * onStart and before any click.
 */
package com.motorola.blur.service.blur;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudPickerActivity extends Activity {

    public static final String TAG = "TAG";
    /**
     * The group name at index i labels the server array at the same index of pod_masters, so the
     * two arrays must keep the same length and order.
     */
    static final String[] pod_groups = new String[] {
        "Dev", "QA", "Production", "Staging", "Simpsons"
    }; 
    private static final String[][] pod_masters = new String[][] {
        new String[] {
            "server01.example",
            "server02.example",
            "server03.example", 
        },
        new String[] {
            "server04.example",
            "server05.example",
            "server06.example",
            "server07.example",
            "server08.example",
            "server09.example",
            "server10.example",
            "server11.example",
            "server12.example",
            "server13.example",
            "server14.example",
        },
        new String[] {
            "server15.example"
        }, 
        new String[] {
                "server16.example",
                "server17.example", 
                "server18.example", 
                "server19.example", 
                "server20.example", 
                "server21.example", 
                "server22.example", 
            },
        new String[] {
        	"server23.example",
        	"server24.example",
        	"server25.example",
        	"server26.example",
        	"server27.example",
        	"server28.example",
        	"server29.example",
        	"server30.example",
        	"server31.example",
        	"server32.example",
        	"server33.example",
        	"server34.example",
        	"server35.example",
        	"server36.example",
        	"server37.example",
        }
    };
    /**
     * Same pairing rule as pod_groups: three names for the three arrays of indigo_masters.
     */
    static final String[] indigo_groups = new String[] {
        "QA", "Production", "Staging"
    };
    private static final String[][] indigo_masters = new String[][] {
        new String[] {
            "server38.example",
            "server39.example",
            "server40.example",
        },
        new String[] {
                "server41.example",
        },
        new String[] {
            "server42.example",
            "server43.example",
        },

    };
    /**
     * topLevelData holds one map per group, and childData holds one list of maps per group. Each
     * map stores its display text under the TAG key, and the adapter reads both lists by position.
     */
    private ExpandableListAdapter mAdapter;
    private List<Map<String, String>> topLevelData = 
        new ArrayList<Map<String,String>>();
    private List<List<Map<String, String>>> childData =
        new ArrayList<List<Map<String,String>>>();
    static final String LOG_TAG = "ChangeCloudActivity";

	/**
	 * Static and shared by every instance. onCreate points it at one of the two group tables, and
	 * onStart and the click handler then index it.
	 */
	private static String[] groups;
	
	/**
	 * Parallel to groups: masters[g][c] is server c of group g, the same indices the list view
	 * reports on a click.
	 */
	private static String[][] masters;
    
    public void onCreate(Bundle icicle) {
        Log.i(LOG_TAG,"onCreate() called");
        super.onCreate(icicle);

        // Runs before the flag checks below, which read InteractionConfig.
        InteractionConfig.init(this);
        
        // Window features must be requested before the content view is set
        if (InteractionConfig.IS_CLOUDPICKER_FOR_SMALL_SCREEN) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.cloudpicker);

        // On small screens the current-cloud text also loses its padding, in addition to the title
        // bar.
        if (InteractionConfig.IS_CLOUDPICKER_FOR_SMALL_SCREEN) {
        	findViewById(R.id.CurrentCloud).setPadding(0,0,0,0);
        }
        
        // The provisioning mode picks the table shown here. It also decides, in the click handler
        // and in onStart, which config key holds the server.
        if (BlurServiceMother.useGlobalDeviceProvisioning()) {
            groups = indigo_groups;
            masters = indigo_masters;
        } else {
            groups = pod_groups;
            masters = pod_masters;
        }
        
        // Example with the pod tables: group 1, "QA", becomes one top-level map plus eleven child
        // maps, one per server. This keeps the adapter's positions aligned with groups and
        // masters.
        for (int g_i = 0; g_i < groups.length; g_i++) {
            Map<String, String> curGroupMap = new HashMap<String, String>();
            topLevelData.add(curGroupMap);
            curGroupMap.put(TAG, groups[g_i]);

            List<Map<String, String>> children = 
                new ArrayList<Map<String,String>>();
            for (int c_i = 0; c_i < masters[g_i].length; c_i++) {
                Map<String, String> curChildMap = new HashMap<String, String>();
                children.add(curChildMap);
                curChildMap.put(TAG, masters[g_i][c_i]);
            }
            childData.add(children);
        }

        // Both levels use the stock list item layouts and bind the TAG entry to text1, so only the
        // group or server name is shown.
        mAdapter = new SimpleExpandableListAdapter(
            this,
            topLevelData,
            android.R.layout.simple_expandable_list_item_1,
            new String[] { TAG },
            new int[] { android.R.id.text1 },
            childData,
            android.R.layout.simple_expandable_list_item_2,
            new String[] { TAG },
            new int[] { android.R.id.text1 }
                );
        ExpandableListView xlv = (ExpandableListView)findViewById(android.R.id.list);
        xlv.setAdapter(mAdapter);
        // Returning true marks the click as handled. The activity finishes after every click,
        // whether the change was made, refused or failed.
        xlv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(
                    ExpandableListView parent,
                    View v,
                    int groupPosition, 
                    int childPosition,
                    long id) {
                    //Just using a try/catch here to be on the safe side in the case where we fail to get the value from the 
                    //already running blurservice for some reason
                    try {
                    	String deviceId;
                    	// A stored device id means an account is already set up. The key it is
                    	// read from depends on the provisioning mode, as in
                    	// BSMotherProvider.query.
                    	if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                            deviceId = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
                    	} else {
                            deviceId = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");    	
                        }
                        if (deviceId != null) {
                            Toast t = Toast.makeText(CloudPickerActivity.this, "Your device has an account setup already, can't change master cloud", Toast.LENGTH_SHORT);
                            t.show();
                        } else {
                            Log.i(LOG_TAG,"changing master cloud to: " + masters[groupPosition][childPosition]);
                            // Under global provisioning the chosen server is stored as the MMAPI
                            // URL; otherwise it becomes the master cloud value.
                            if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                                BlurServiceMother.setConfigValue(Configuration.MMAPI_URL.dbName(), masters[groupPosition][childPosition], true);
                            } else {
                                BlurServiceMother.setConfigValue(Configuration.MASTER_CLOUD.dbName(), masters[groupPosition][childPosition], true);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the config calls lands here and is reported as the
                        // service not running.
                        Toast t = Toast.makeText(CloudPickerActivity.this, "Blur service isn't running at the moment, try again later", Toast.LENGTH_SHORT);
                        t.show();
                    }                   	
                    finish();
                    return true;
                }
            });
    }

    /**
     * Runs after onCreate, so masters and the list view are already set up when the current server
     * is looked up.
     */
    public void onStart() {
        super.onStart();

        try {
            String currentCloud;
            // Reads the same key that the click handler writes for the active mode.
            if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                currentCloud = BlurServiceMother.getConfigValue(Configuration.MMAPI_URL.dbName());
            } else {
                currentCloud = BlurServiceMother.getConfigValue(Configuration.MASTER_CLOUD.dbName());
            }
            
            TextView curCloudText = (TextView) findViewById(R.id.CurrentCloud);
            curCloudText.setText("Current master cloud: " + currentCloud);
            ExpandableListView xlv = (ExpandableListView)findViewById(android.R.id.list);
            //And then we just look for the entry that matches and select it...
            for (int g_i = 0; g_i < masters.length; g_i++) {
                for (int c_i = 0; c_i < masters[g_i].length; c_i++) {
                    // The break ends only this group's scan, and the outer loop still checks the
                    // remaining groups.
                    if (currentCloud.equals(masters[g_i][c_i])) {
                        xlv.setSelectedChild(g_i, c_i, true);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A null current value makes equals throw, so an unset server also ends up here and
            // shows the same toast.
            Toast t = Toast.makeText(CloudPickerActivity.this, "Blur service isn't running at the moment, try again later", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

}
