package app.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.ViewHolder;
import app.telephone.model.PackageOverview.PackageItem;

/**
 * 通话套餐网格: one cell per package (name, description, price with the currency symbol); the
 * selected cell is marked.
 */
public class RechargePlanAdapter extends DataListAdapter<PackageItem> {

    public String currencySymbol = "";
    public int selectedIndex = -1;

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol == null ? "" : currencySymbol;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.charge_grid_item, parent, false);
            holder = new ViewHolder();
            holder.maskView = convertView.findViewById(R.id.view_mask);
            holder.nameView = convertView.findViewById(R.id.tv_price_name);
            holder.numberView = convertView.findViewById(R.id.tv_price_number);
            holder.priceView = convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PackageItem item = getItem(position);
        if (item == null) {
            return convertView;
        }
        holder.nameView.setText(item.getPackageName());
        holder.numberView.setText(item.getPackageDesc());
        if (TextUtils.isEmpty(item.getSellPrice())) {
            holder.priceView.setText("——");
        } else {
            holder.priceView.setText(currencySymbol + item.getSellPrice());
        }
        boolean selected = position == selectedIndex;
        convertView.setSelected(selected);
        holder.maskView.setSelected(selected);
        holder.nameView.setSelected(selected);
        holder.numberView.setSelected(selected);
        holder.priceView.setSelected(selected);
        return convertView;
    }
}
