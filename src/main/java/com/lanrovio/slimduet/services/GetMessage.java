/*
 * Shows question and answer pairs, passed in as a JSON array string in the launching intent, as an
 * expandable list with one group per question and one child per answer. onCreate reads the title
 * and the JSON text from the extras and builds two index-aligned lists: one map per group and one
 * single-entry child list per group. It then binds both lists to the view through a
 * SimpleExpandableListAdapter. Child clicks are consumed without any action, and the back button
 * only finishes the activity.
 */
package com.lanrovio.slimduet.services;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessage extends Activity implements
		ExpandableListView.OnChildClickListener{
	
	/**
	 * Key used in both the group maps and the child maps; the adapter's from-arrays name it for
	 * both levels, so question and answer are each read from this one key.
	 */
	private static final String ITEM_NAME = "Item Name";
	private static final String ITEM_SUBNAME = "Item Subname";
	
	private ExpandableListAdapter mExpListAdap;

	private ExpandableListView mExpListView;
	
	private TextView mTxtR;
	
	private String faqQuestion;
	private String faqAnswer;
	private JSONArray json;
	
	private ImageButton backMainButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_services_faq);
        ExitApplication.addActivity(this);

        backMainButton = (ImageButton) findViewById(R.id.backMain);
        backMainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}        	
        });
        mExpListView = (ExpandableListView) findViewById(R.id.lvExp);

        // Array List for Header
        List<Map<String, String>> groupList = new ArrayList<Map<String, String>>();

        // Array List for Child Items
        List<List<Map<String, String>>> childList2D = new ArrayList<List<Map<String, String>>>();
        
        TextView titleView = (TextView)findViewById(R.id.my_services_faq_string);
        // The launching intent must carry extras: TAG_A_Q_TITLE supplies the header text and
        // TAG_A_Q the JSON array text.
        Bundle extras = getIntent().getExtras();
        titleView.setText(extras.getString("TAG_A_Q_TITLE"));
		String faqJson = extras.getString("TAG_A_Q");
		try {
			 // Each element must be an object with a faq_question string; faq_answer is optional.
			 json = new JSONArray(faqJson);
			 
			 //Loop the Array
			 for(int k = 0; k < json.length(); k++) {
			 JSONObject jObject  = json.getJSONObject(k);
				
				// getString throws when faq_question is missing, which ends the loop before this
				// entry adds anything to either list, so groupList and childList2D keep the same
				// length.
				faqQuestion = jObject.getString("faq_question");
    			Map<String, String> curGroupMap = new HashMap<String, String>();
    			curGroupMap.put(ITEM_NAME, faqQuestion);
    			groupList.add(curGroupMap);
    			
				List<Map<String, String>> children = new ArrayList<Map<String, String>>();
				// The bound of 1 gives every question exactly one child; optString yields an empty
				// string when faq_answer is absent, so a missing answer shows as an empty row.
				for(int j=0;j<1 ;j++) {
					faqAnswer = jObject.optString("faq_answer");
					Map<String, String> curChildMap = new HashMap<String, String>();
					curChildMap.put(ITEM_NAME, faqAnswer);
					children.add(curChildMap);
					 }
					// Adding at the same loop step as groupList keeps child list k paired with
					// group k, which is how the adapter matches answers to questions.
					childList2D.add(children);

        	        }
        	
		
        }catch(JSONException e){
    		// Malformed JSON only prints the trace; entries parsed before the failure stay, and
    		// the list shows just those.
    		e.printStackTrace();
        }
        
       
        // Creating the Adapter
        mExpListAdap = new SimpleExpandableListAdapter(GetMessage.this, groupList, com.lanrovio.slimduet.R.layout.faq_list_group, new String[] { ITEM_NAME }, new int[] { R.id.lblListHeader }, childList2D,
                com.lanrovio.slimduet.R.layout.faq_list_item, new String[] { ITEM_NAME }, new int[] { R.id.lblListItem });

        // Attaching the adapter to the list
        mExpListView.setAdapter(mExpListAdap);

        // Listener called when the user clicks on the Child Items
        mExpListView.setOnChildClickListener(this);
       
    }

	/**
	 * Returning true marks the click as handled, so no further default handling follows.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Do nothing...

		return true;
	}

    
}
