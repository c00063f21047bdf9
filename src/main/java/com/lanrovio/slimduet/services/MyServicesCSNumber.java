/*
 * Lists a fixed set of two customer service contacts, with names from string resources and numbers
 * from an array, and shows a dial prompt when one is tapped. onCreate builds one map per contact
 * using the same TextView01 and TextView02 keys as MyServices and binds the maps to TextMemu1 and
 * TextMemu2. onItemClick reads those two views back from the tapped row. No network request is
 * made; the connection state is only logged.
 */
package com.lanrovio.slimduet.services;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MyServicesCSNumber extends ListActivity implements AdapterView.OnItemClickListener{
	 private ImageButton backMainButton;
	 
	 ConnectionDetector cd;
	 // Alert Dialog Manager
	 AlertDialogManager alert = new AlertDialogManager();
	 
        ListView listView = null;
        JSONArray contacts = null;
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_services_call);
		
		cd = new ConnectionDetector(getApplicationContext());
		ExitApplication.addActivity(this);
		
		backMainButton = (ImageButton) findViewById(R.id.backMain);
        backMainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
        	
        });
		
		// Logs the static ConnectionDetector.userInternetStatus value, not the result from the cd
		// instance.
		Log.i("SSD", "SSD 使用者是否離線"+ConnectionDetector.userInternetStatus);

		List<Map<String, Object>> namePhoneList = new ArrayList<Map<String, Object>>(); 
		
		
		        // 客服中心查詢
		       String[] serviceNames = new String[] { getResources().getString(R.string.hk), getResources().getString(R.string.cn)};
		       // This array is paired by index with serviceNames: entry j is the number for
		       // name j.
		       String[] serviceNumbers = new String[]{"+85200000000","4000000000"};
		       
		       // The bound of 2 matches both arrays; adding a contact means extending both arrays
		       // together and raising this bound, or serviceNumbers[j] would throw.
		       for (int j = 0; j < 2; j++) {

		    	   HashMap<String, Object> map = new HashMap<String, Object>();
		        
			        map.put("TextView01", serviceNames[j]);
				    map.put("TextView02", serviceNumbers[j]);
		            
				    namePhoneList.add(map);
				}
		     
		       // This uses the my_services_list row layout, but it maps to the same TextMemu1 and
		       // TextMemu2 ids, which onItemClick depends on.
		       SimpleAdapter adapter = new SimpleAdapter(
		            		this, namePhoneList,
							R.layout.my_services_list, new String[] {
									"TextView01", "TextView02" }, new int[] {
									R.id.TextMemu1, R.id.TextMemu2 }
							);
					   
				setListAdapter(adapter);
				 // selecting single ListView item
			      listView = getListView();
		       // listening to single listitem click
			      listView.setOnItemClickListener(this);
}

	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The number comes from TextMemu2, which holds serviceNumbers[j] for that row. Like in
		// MyServices, the prompt text is call_phone2 followed by the name, and the number is
		// passed twice.
		String serviceNumber = ((TextView) view.findViewById(R.id.TextMemu2)).getText().toString();
	    String serviceName = ((TextView) view.findViewById(R.id.TextMemu1)).getText().toString();
	    
	    String callPhone2 = getString(R.string.call_phone2)+serviceName;
		    
		    alert.showAlertDialogToDial(MyServicesCSNumber.this,callPhone2,serviceNumber,serviceNumber,false);
		    
	    
	}
}
