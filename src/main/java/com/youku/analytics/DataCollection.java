/*
 * Holds queued analytics actions in insertion order and writes them as one JSON object whose "a"
 * key holds an array of the actions, newest first. Every method that reads or changes the list is
 * synchronized on the collection, so adds from several threads are not lost while it is written,
 * copied or cleared. The static helpers readAction and writeAction get and put that same array on
 * other JSON objects.
 */
package com.youku.analytics;

import com.youku.analytics.common.IOJson;
import com.youku.analytics.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollection implements IOJson {
	private static final String ACTION = "a";
    private List<IOJson> mActionData;

    public DataCollection() {
        mActionData = new ArrayList<IOJson>();
    }
    
    public synchronized void addActionToList(IOJson item) {
    	// Null items are dropped, so every stored element can be written and checked.
    	if(item != null)
    		mActionData.add(item);
    }
      
    @Override
    public synchronized void write(JSONObject jsonObj) throws Exception {
        // With an empty list no key is added, and generateJSON then returns null.
        if (mActionData.size() > 0) {
            JSONArray itemArray = new JSONArray();
            //元素的顺序是先进后出
            for (int i = mActionData.size() - 1; i >= 0; i--) {
                JSONObject item = new JSONObject();
                mActionData.get(i).write(item);
                itemArray.put(item);
            }
            jsonObj.put(ACTION, itemArray);
        }
    }
    
    @Override
    public void read(JSONObject jsonObj) throws Exception {
    }

    @Override
    public synchronized boolean isValid() {
    	// One invalid action makes the whole collection invalid; an empty list counts as valid.
    	for(IOJson action : mActionData){
    		if(!action.isValid())
    			return false;
    	}
        return true;
    }

    public synchronized int getDataSize() {
        return mActionData.size();
    }

    public synchronized void addAll(DataCollection collection){
        // Also locks the source so its list cannot change while it is copied.
        synchronized (collection) {
            mActionData.addAll(collection.mActionData);
        }
    }

    public synchronized void clear(){
        mActionData.clear();
    }

    /**
     * Returns null when there are no actions or writing throws, never an empty object.
     */
    public JSONObject generateJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            write(json);
            
			if(json.length() <=0)
				return null;
        } catch (Exception e) {
            Log.e("Fail to write json...");
            e.printStackTrace();
            return null;
        }
        return json;
    }

	/**
	 * Returns the "a" array only if it exists and is not empty; otherwise returns null.
	 */
	public static JSONArray readAction(JSONObject object){
    	if(object != null && object.has(ACTION)){
    		try {
				JSONArray array = object.getJSONArray(ACTION);
				if(array != null && array.length() >0)
					return array;
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	
    	return null;
    }
	
	/**
	 * A JSONException is printed and not rethrown.
	 */
	public static void writeAction(JSONObject object, JSONArray action){
    	try {
    		object.put(ACTION, action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }

	@Override
	public synchronized void setSession(String session,long endsession) {
		for(IOJson action : mActionData){
			action.setSession(session,endsession);
		}
	}
	

}
