/*
 * Keeps one entry per sensor address, ordered by signal strength. Each entry is rendered as a row
 * whose background marks an alarm and whose icon opens TemperatureActivity for that reading.
 */
package com.dallarex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallarex.activity.TemperatureActivity;
import com.dallarex.sensor.model.SensorData;
import com.dallarex.beacon.temp.R;

import java.util.Collections;
import java.util.Comparator;

public class SensorListAdapter extends BaseListAdapter<SensorData> {
    private Context context;
    // strongest signal first
    private Comparator<SensorData> comparator = new Comparator<SensorData>() {
        @Override
        public int compare(SensorData leftDevice, SensorData rightDevice) {
            // Subtraction sorts by descending rssi: with left -50 and right -70 the result is -20,
            // so -50 comes first.
            return rightDevice.rssi - leftDevice.rssi;
        }
    };

    public SensorListAdapter(Context context) {

        super(context);
        this.context = context;
    }

    /**
     * A reading for a known address replaces the old entry, and a new address is appended. The
     * list is then resorted and the view notified.
     */
    public synchronized void updateDevice(SensorData device) {
        if (null == device) return;
        boolean exists = false;
        for (SensorData item : items) {
            exists = item.address.equals(device.address);
            if (exists) {
                items.remove(item);
                items.add(device);
                // Leaving the loop right after the list changes means iteration never continues
                // over the modified list.
                break;
            }
        }
        if (!exists) {
            items.add(device);
        }
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_sensor, null);
            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.txt_deviceName);
            viewHolder.icon = view.findViewById(R.id.imgBtn_temp);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The click handler captures this reading, so the detail screen shows the data as of the
        // last bind.
        final SensorData device = items.get(i);
        if (device.name != null && device.name.length() > 0) {
            viewHolder.name.setText(device.name);
        } else {
            viewHolder.name.setText(resources.getString(R.string.unknown_device));
        }

        viewHolder.icon.setTag(i);
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TemperatureActivity.class);
                intent.putExtra("bean", device);
                context.startActivity(intent);
            }
        });
        // Both branches set the background because a recycled row could still carry the previous
        // item's alarm look.
        if (device.alarm) {
            view.setBackgroundResource(R.drawable.shape_item_alarml);
        } else {
            view.setBackgroundResource(R.drawable.select_connect);

        }
        return view;
    }


    private static class ViewHolder {
        TextView name;
        ImageView icon;
    }
}
