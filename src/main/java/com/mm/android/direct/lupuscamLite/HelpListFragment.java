/*
 * Builds the help menu from the raw XML resource help_listitems and shows each entry in a list,
 * and a tap opens the entry's HTML page in WebViewActivity or, for the last row, opens
 * AboutActivity. parseDemosXml fills mData once per view creation, keeping only entries whose id
 * is -1, -2 or listed in UIUtility.getFunctionItems. MyAdapter and the click listener both index
 * into that same mData by row position, so the list must not be replaced or reordered while the
 * view is shown. The page URL is the asset prefix for the device country plus the entry's htmlFile
 * name.
 */
package com.mm.android.direct.lupuscamLite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpListFragment extends Fragment {
    /**
     * Help entries in display order; getCount and getView in the adapter and the click handler all
     * read this list by position.
     */
    private List<HelpItem> mData;
    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listtree_fragment, container, false);
        TextView titleCenter = (TextView) view.findViewById(R.id.title_center);
        titleCenter.setText(R.string.fun_help);
        ImageView title_left = (ImageView) view.findViewById(R.id.title_left_image);
        title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.showLeftMainMenu(HelpListFragment.this);
            }
        });
        ListView mListView = (ListView) view.findViewById(R.id.list);

        // Parsing runs before the adapter is built because the adapter takes this list as its
        // data; getActivity must already be attached, since the parser uses it for the function
        // list and package name.
        mData = parseDemosXml();
        adapter = new MyAdapter(getActivity(),
                R.layout.device_item, mData);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int itemIndex, long arg3) {
                // The last entry opens the about screen
                if (itemIndex == (adapter.getCount() - 1)) {
                    // The last row always opens About, whatever its XML entry holds; with 5 rows,
                    // index 4 opens AboutActivity and indexes 0 to 3 open help pages.
                    Intent i = new Intent();
                    i.setClass(getActivity(), AboutActivity.class);
                    startActivity(i);
                } else {
                    int titleId = mData.get(itemIndex).titleID;
                    // The language is only logged; the country alone picks the folder, so German
                    // on a device with country "AT" still gets the English pages.
                    String language = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();
                    String temp = helpPathPrefixEN;
                    Log.e("----country--------", country);
                    Log.e("----language-------", language);
                    if (country.equals("DE")) {
                        temp = helpPathPrefixDE;
                    } else {
                        temp = helpPathPrefixEN;
                    }

                    String mPagePath = temp + mData.get(itemIndex).helpFileName;
                    startActivity(mPagePath, titleId, WebViewActivity.class);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Draws rows from mData rather than from ArrayAdapter's own storage, so the row count and the
     * row contents come from the same list.
     */
    private class MyAdapter extends ArrayAdapter<Object> {

        class ViewHolder {
            TextView deviceId;
            TextView deviceName;
            ImageView deviceArrow;
            ImageView deviceImage;
        }

        private LayoutInflater mInflater;
        private int mResouce;

        /**
         * Overridden so the row count is the size of mData, the list that getView reads.
         */
        public int getCount() {
            return mData.size();
        }

        public MyAdapter(Context context, int textViewResourceId,
                         List objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResouce = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: a new row is inflated and its views are cached in a
            // ViewHolder tag, and a recycled row reuses the tag without new lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(mResouce, null);
                holder.deviceId = (TextView) convertView.findViewById(R.id.device_item_id);
                holder.deviceName = (TextView) convertView.findViewById(R.id.device_item_desc);
                holder.deviceImage = (ImageView) convertView.findViewById(R.id.device_icon);
                holder.deviceArrow = (ImageView) convertView.findViewById(R.id.device_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String deviceNo = mData.get(position).id;
            int titleId = mData.get(position).titleID;
            // titleID comes from getIdentifier during parsing; a title that did not resolve leaves
            // 0 here, and getString(0) throws Resources.NotFoundException.
            String name = getString(titleId);

            holder.deviceId.setText(deviceNo);
            holder.deviceName.setText(name);
            // Every help row hides the device icon and shows the arrow.
            holder.deviceImage.setVisibility(View.GONE);
            holder.deviceArrow.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Mutable record that the SAX listeners fill one field at a time; the parser keeps one
     * instance and snapshots it per item.
     */
    class HelpItem {
        public String id;
        public int titleID;
        public String helpFileName;

        /**
         * Copies the three fields into a new object, so the single reused parser instance can keep
         * changing without altering items already added.
         */
        public HelpItem copyObj() {
            HelpItem mHelpItem = new HelpItem();
            mHelpItem.id = this.id;
            mHelpItem.titleID = this.titleID;
            mHelpItem.helpFileName = this.helpFileName;
            return mHelpItem;
        }
    }

    /**
     * Asset folders for the help pages; only the English and German prefixes are chosen by the
     * click handler.
     */
    private String helpPathPrefixEN = "file:///android_asset/help/html-en/";
    private String helpPathPrefixZH = "file:///android_asset/help/html-zh/";
    private String helpPathPrefixDE = "file:///android_asset/help/html-de/";
    private String helpPathPrefixKO = "file:///android_asset/help/html-ko/";

    /**
     * Starts the target activity with the page URL under "URL" and the title resource id under
     * "title_center", using request code 1.
     */
    private void startActivity(String path, int titleId, Class<?> clas) {
        Intent in = new Intent();
        in.putExtra("URL", path);
        in.putExtra("title_center", titleId);
        in.setClass(getActivity(), clas);
        startActivityForResult(in, 1);

    }

    /**
     * Parses with android.sax listeners: the end of each title, id and htmlFile child writes into
     * currentItem, and the end of each item decides whether a copy of it is kept.
     */
    private List<HelpItem> parseDemosXml() {
        final List<HelpItem> items = new ArrayList<HelpItem>();
        // One instance is reused for all items and its fields are never reset, so an item missing
        // a child element keeps that field from the previous item.
        final HelpItem currentItem = new HelpItem();

        // A null result turns filtering off, and every parsed item is kept.
        final String[] functionItems = UIUtility.getFunctionItems(getActivity());

        RootElement root = new RootElement("items");
        Element item = root.getChild("item");
        item.setEndElementListener(new EndElementListener() {
            public void end() {
                // Only keep items that are enabled in the function list; ids -1 and -2 are always shown
                if (functionItems != null) {
                    boolean canShow = false;
                    // Ids are compared as strings, so the id text must match exactly, with no
                    // extra whitespace.
                    if (currentItem.id.equals("-1") || currentItem.id.equals("-2")) {
                        canShow = true;
                    } else {
                        // Linear search; any exact match in the function list makes the item
                        // visible.
                        for (int i = 0; i < functionItems.length; i++) {
                            if (functionItems[i].equals(currentItem.id)) {
                                canShow = true;
                                break;
                            }
                        }
                    }
                    if (!canShow) {
                        return;
                    }
                }

                // A copy is added because currentItem is overwritten by the next item's elements.
                items.add(currentItem.copyObj());
            }
        });

        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // With a null type, the body must name the type as well, for example
                // "string/fun_help"; getIdentifier returns 0 when nothing matches.
                int titleId = getResources().getIdentifier(body, null,
                        HelpListFragment.this.getActivity().getPackageName());
                currentItem.titleID = titleId;
            }
        });
        item.getChild("id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentItem.id = body;
            }
        });

        item.getChild("htmlFile").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentItem.helpFileName = body;
            }
        });
        try {
            // The child end events fire before the item end event, so all three fields are set by
            // the time the item is filtered and copied.
            Xml.parse(this.getResources().openRawResource(R.raw.help_listitems),
                    Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Any parse or read error is rethrown unchecked, so onCreateView fails rather than
            // showing a partial list.
            throw new RuntimeException(e);
        }

        return items;
    }

}
