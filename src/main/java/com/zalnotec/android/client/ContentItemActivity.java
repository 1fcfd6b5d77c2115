/*
 * Shows a list of content items, one HorizontalContentItemView per row, built from whatever
 * getContentItems returns. onCreate first hands taps and long presses to the row views, then calls
 * showContentItems. A subclass changes what is listed by overriding getContentItems, as
 * PlaylistActivity does.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentItem;

/**
 * Lists the items under the content id of the extra "ContentId", or the top-level items without
 * it, above the media controls.
 */
public class ContentItemActivity extends Activity {
	private ListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_items);
		list = findViewById(R.id.activity_content_items_list);
		// A tap hands control to the row itself, which decides what a tap on its item means.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((HorizontalContentItemView)view).onClicked();
			}
		});
		// A long press cancels a running download, or else deletes downloaded files. Returning
		// true consumes the press either way, even when the row had neither.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				HorizontalContentItemView row = (HorizontalContentItemView)view;
				if(row.isDownloading()) {
					row.cancelDownload();
				} else if(row.hasDownloadedFiles()) {
					row.removeDownloadedFiles();
				}
				return true;
			}
		});
		showContentItems();
	}
	
	protected ContentItem[] getContentItems() {
		// The default 0 is never used, because the extra is read only when it is present. Without
		// it the id stays null, which asks the cache for top-level items. The store "" queries
		// every store.
		Long contentId = getIntent().hasExtra("ContentId") ? getIntent().getLongExtra("ContentId", 0) : null;
		return new ContentCache(this, "").getContentByRootContentId(contentId);
	}
	
	protected void showContentItems() {
		// Replaces the adapter wholesale, so a second call rebuilds the list from a fresh
		// getContentItems. getView builds every row itself, so the layout resource 0 is never
		// inflated for a row.
		list.setAdapter(new ArrayAdapter<ContentItem>(this, 0, getContentItems()) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is rebound to this position's item instead of being built anew.
				HorizontalContentItemView row = convertView != null ? (HorizontalContentItemView)convertView : new HorizontalContentItemView(getContext());
				row.setContentItem(getItem(position));
				return row;
			}
		});
	}
}
