/*
 * Keeps one shared in-memory list of devices, reached through getInstance, plus the index of the
 * selected device. storeDevices writes the index to shared preferences and the list to the private
 * file devices.ser, and loadDevices reads both back. setContext must be called before either of
 * them, because both use the stored Context. The move, remove, get and set-device methods ignore
 * out-of-range indices, and getDevice returns null for them.
 */
package com.weltavel.aicmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DeviceManager implements Serializable {
	private static final int serialVersionUID = 125151;

	private ArrayList<Device> deviceList = new ArrayList<Device>();
	private int deviceSelected = -1;
	private static DeviceManager instance = null;
	private Context context;

	protected DeviceManager(){

	}

	/**
	 * Returns the live list, not a copy, so changes made by callers are what storeDevices writes.
	 */
	public ArrayList<Device> getDevices(){
		return this.deviceList;
	}

	public static  DeviceManager getInstance(){
		if(instance == null){
			instance = new DeviceManager();
		}
		return instance;
	}

	public void setContext(Context c) {
		context = c;
	}

	public Context getContext() {
		return context;
	}

	public int getSelected() {
		return deviceSelected;
	}

	/**
	 * Negative values are ignored and there is no upper-bound check. The value -1, meaning nothing
	 * selected, can only come back through loadDevices.
	 */
	public void setSelected(int i) {
		if (i >= 0) {
			deviceSelected = i;
		}
	}

	public void addDevice(Device d) {
		deviceList.add(d);
	}

	public void replaceAll(ArrayList<Device> d) {
		if (d != null) {
			if (d instanceof ArrayList<?>) {
				deviceList = d;
			}
		}
	}

	/**
	 * Swaps entries i-1 and i when 1 <= i < size. set returns the element it replaced, so [A,B,C]
	 * with i=2 becomes [A,C,B].
	 */
	public void moveUp(int i) {
		if (i > 0) {
			if (deviceList.size() >= i+1) {
				Device e = deviceList.set(i-1, deviceList.get(i));
	        	deviceList.set(i, e);
	        }
	    }
	}

	/**
	 * Mirror of moveUp: swaps entries i and i+1 when 0 <= i < size-1, so [A,B,C] with i=0 becomes
	 * [B,A,C].
	 */
	public void moveDown(int i) {
		if (deviceList.size() > 1) {
			if (i < deviceList.size() - 1) {
				if (i >= 0) {
					Device e = deviceList.set(i+1, deviceList.get(i));
		        	deviceList.set(i, e);
				}
	        }
		}
	}

	public void removeDevice(int i) {
		if (i >= 0) {
			if (deviceList.size() > i) {
				deviceList.remove(i);
			}
		}
	}

	public Device getDevice(int i) {
		if (i >= 0) {
			if (deviceList.size() > i) {
				return deviceList.get(i);
			}
		}
		return null;
	}

	public void setDevice(int i, Device d) {
		if (i >= 0) {
			if (deviceList.size() > i) {
				deviceList.set(i, d);
			}
		}
	}

	public void storeDevices() {
		//Store deviceSelected in prefs
		try {
			SharedPreferences settings = context.getSharedPreferences("aicmobile_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("deviceSelected", deviceSelected);
	        editor.apply();
			//Store deviceList in devices.ser
			FileOutputStream fileOut = context.openFileOutput("devices.ser", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			// The whole ArrayList is serialized, so every Device in it must be Serializable. Any
			// failure, including a null context, is only printed.
			out.writeObject(deviceList);
			out.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void loadDevices(){
		//Load deviceSelected from prefs if exists
		try {
			SharedPreferences settings = context.getSharedPreferences("aicmobile_prefs", Context.MODE_PRIVATE);
			// The index is restored even if the file read below fails, and it is -1 when it was
			// never stored.
			deviceSelected = settings.getInt("deviceSelected", -1);
			//Load deviceList from devices.ser if exists
			try (FileInputStream is = context.openFileInput("devices.ser")) {
		  	ObjectInputStream in = new ObjectInputStream(is);
		  	// replaceAll swaps in the deserialized list. A missing file throws before this line
		  	// and leaves the current list unchanged.
		  	replaceAll((ArrayList<Device>) in.readObject());
		  	in.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
