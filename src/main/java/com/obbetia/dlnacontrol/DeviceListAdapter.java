package com.obbetia.dlnacontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obbetia.icast.mobile.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.teleal.cling.model.meta.RemoteDevice;

/**
 * The device list: one row per renderer (listed once), its friendly name, the selected row in
 * blue, and a mirror switch on the rows of devices that addSupportMir named.
 */
public class DeviceListAdapter extends BaseAdapter {

	/**
	 * mirswitch gets the device's address and the new switch state. Only a tap by the user calls
	 * it.
	 */
	public static interface switchListener {
		public void mirswitch(String ip, boolean ison);
	}

	public static class DeviceInfo {
		private final RemoteDevice mDevice;

		DeviceInfo(RemoteDevice device) {
			mDevice = device;
		}

		public RemoteDevice getDevice() {
			return mDevice;
		}
	}

	private static class ViewHolder {
		TextView title;
		LinearLayout switchLine;
		Switch mirSwitch;
	}

	private final Context mContext;
	/**
	 * Rows keep the order devices were added; mSelectItem indexes this list, -1 for none.
	 */
	private final List<DeviceInfo> mData = new ArrayList<DeviceInfo>();
	// names of the devices that can mirror, and of those whose switch is on
	private final Set<String> mSupportMir = new HashSet<String>();
	private final Set<String> mMirOn = new HashSet<String>();
	/**
	 * Every holder ever inflated is kept, so setMirStatus reaches the rows on screen.
	 */
	private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
	private int mSelectItem = -1;
	private switchListener mListener;

	public DeviceListAdapter(Context context) {
		mContext = context;
	}

	public void addAll(List<RemoteDevice> devices) {
		if (devices != null) {
			for (RemoteDevice device : devices) {
				// Devices already listed are skipped, and the selection is not touched.
				if (indexOf(device) < 0) {
					mData.add(new DeviceInfo(device));
				}
			}
		}
		notifyDataSetChanged();
	}

	/** Adds a device not listed yet; select makes it the selected row. */
	public void addDevice(RemoteDevice device, boolean select) {
		int index = indexOf(device);
		if (index < 0) {
			mData.add(new DeviceInfo(device));
			index = mData.size() - 1;
		}
		if (select) {
			mSelectItem = index;
		}
		notifyDataSetChanged();
	}

	/** Removes the device; the selection stays on the same device, or none when it was this one. */
	public void removeDevice(RemoteDevice device) {
		int index = indexOf(device);
		if (index < 0) {
			return;
		}
		mData.remove(index);
		if (index == mSelectItem) {
			mSelectItem = -1;
		} else if (index < mSelectItem) {
			// For example, removing row 1 while row 3 is selected selects row 2, the same device.
			mSelectItem--;
		}
		notifyDataSetChanged();
	}

	public void removeAllDevice() {
		mData.clear();
		mSelectItem = -1;
		notifyDataSetChanged();
	}

	public List<DeviceInfo> getData() {
		return mData;
	}

	public DeviceInfo getDataByPosition(int position) {
		return mData.get(position);
	}

	public int getSelectItem() {
		return mSelectItem;
	}

	public void setSelectItem(int position) {
		// The position is not checked; -1 selects none.
		mSelectItem = position;
		notifyDataSetChanged();
	}

	/** The address of the device's description URL, where its mirroring receiver also listens. */
	public String getDevIp(RemoteDevice device) {
		return device.getIdentity().getDescriptorURL().getHost();
	}

	public void setListener(switchListener listener) {
		mListener = listener;
	}

	/** Shows the mirror switch on the row of the device with this friendly name. */
	public void addSupportMir(String name) {
		// add returns false for a known name, so there is no redraw.
		if (name != null && mSupportMir.add(name)) {
			notifyDataSetChanged();
		}
	}

	/** reset: the mirroring stopped, every switch goes off (the listener is not told). */
	public void setMirStatus(boolean reset) {
		if (!reset) {
			return;
		}
		mMirOn.clear();
		for (ViewHolder holder : mHolders) {
			// The listener is dropped first, so turning the switch off does not call mirswitch.
			holder.mirSwitch.setOnCheckedChangeListener(null);
			holder.mirSwitch.setChecked(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position and changes when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.app_listview_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.app_listview_item_title);
			holder.switchLine = (LinearLayout) convertView.findViewById(R.id.app_listview_switchline);
			holder.mirSwitch = (Switch) convertView.findViewById(R.id.app_listview_item_switch);
			convertView.setTag(holder);
			mHolders.add(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RemoteDevice device = mData.get(position).getDevice();
		final String name = device.getDetails().getFriendlyName();
		holder.title.setText(name);
		holder.title.setTextColor(mContext.getResources().getColor(
				position == mSelectItem ? R.color.title_blue : R.color.color_H));
		holder.switchLine.setVisibility(mSupportMir.contains(name) ? View.VISIBLE : View.GONE);
		// A recycled view still holds the previous row's listener. Without this, setChecked would
		// report the new state for the old device.
		holder.mirSwitch.setOnCheckedChangeListener(null);
		holder.mirSwitch.setChecked(mMirOn.contains(name));
		// This listener is bound to this row's device and name.
		holder.mirSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mMirOn.add(name);
				} else {
					mMirOn.remove(name);
				}
				if (mListener != null) {
					mListener.mirswitch(getDevIp(device), isChecked);
				}
			}
		});
		return convertView;
	}

	private int indexOf(RemoteDevice device) {
		for (int i = 0; i < mData.size(); i++) {
			// Uses RemoteDevice.equals, as MainService does for its list.
			if (mData.get(i).getDevice().equals(device)) {
				return i;
			}
		}
		return -1;
	}
}
