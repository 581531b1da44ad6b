/*
 * Keeps the receivers as two parallel lists rebuilt from a map in key order. Each row shows the
 * first two '|' fields of a name and is highlighted when its key equals selectedIP. A tap stores
 * that key, redraws every row so the old highlight goes, and tells the activity the name, the key
 * and whether the fourth field is "1".
 */
package com.quadator.kneura.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadator.kneura.AirFlyMainActivity;
import com.quadator.kneura.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The receivers found by a scan, keyed by the IPHEX field of their name. The row whose key is
 * selectedIP is shown selected.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    private final AirFlyMainActivity mActivity;
    /**
     * mKeys and mNames share indexes and are always cleared and filled together.
     */
    private final List<String> mKeys = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();
    /**
     * Null means no row is selected, since key.equals(null) is false.
     */
    public String selectedIP;

    public DeviceListAdapter(AirFlyMainActivity activity) {
        mActivity = activity;
    }

    public void updateDataset(HashMap<String, String> receivers, boolean isUnpair) {
        mKeys.clear();
        mNames.clear();
        // The TreeMap copy sorts the rows by key string, so their order does not follow HashMap
        // iteration. For example, key "10" comes before "9".
        for (Map.Entry<String, String> entry : new TreeMap<>(receivers).entrySet()) {
            mKeys.add(entry.getKey());
            mNames.add(entry.getValue());
        }
        // Without unpairing, the selection survives a rescan. A key missing from the new data
        // leaves selectedIP set with no row highlighted.
        if (isUnpair) {
            selectedIP = null;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String key = mKeys.get(position);
        String name = mNames.get(position);
        // For "Board|Room 101|7F000001|1" the fields are type "Board", name "Room 101" and flag
        // "1".
        String[] fields = name.split("\\|");
        holder.type.setText(fields[0]);
        holder.name.setText(fields[1]);
        holder.itemView.setSelected(key.equals(selectedIP));
        // The listener captures this bind's key and name, and it is replaced on each rebind.
        holder.itemView.setOnClickListener(v -> {
            selectedIP = key;
            notifyDataSetChanged();
            // The flag is true only with at least four fields and a fourth field of exactly "1".
            mActivity.onDeviceSelected(name, key, fields.length > 3 && "1".equals(fields[3]));
        });
    }

    @Override
    public int getItemCount() {
        return mKeys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView type;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.device_type);
            name = itemView.findViewById(R.id.device_name);
        }
    }
}
