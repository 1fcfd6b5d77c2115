/*
 * Shows one content item as a row with artwork, title, author, size and duration, plus one action
 * button whose icon and effect follow the item's download and playlist state. setContentItem must
 * run before clicks or repository events arrive, because the handlers read contentItem and only
 * the progress callback checks it for null. While attached, the view listens to both repositories
 * and to the shared media and playlist controllers. Progress and completion callbacks drive the
 * progress bar, artwork and button, and each completion also starts one buffered request while
 * fewer than four are active. Download, play, playlist and child-browsing actions all go through
 * performContentItemAction.
 */
package com.zalnotec.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.OnCurrentPlaylistChangedListener;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;
import com.zalnotec.android.content.RepositoryFileDownloadProgressedListener;
import com.zalnotec.android.content.RepositoryFileDownloadedListener;
import com.zalnotec.android.content.RepositoryRequest;

import java.io.File;

/*
 * This file provides functionality for downloading and playing items, 
 */
@SuppressLint("DefaultLocale")
public class HorizontalContentItemView extends RelativeLayout implements 
RepositoryFileDownloadedListener,
RepositoryFileDownloadProgressedListener,
View.OnClickListener,
MediaPlayerController.OnNowPlayingChangedListener,
OnCurrentPlaylistChangedListener,
View.OnAttachStateChangeListener {
	private LayoutInflater inflater;
	private View horizontalContentItemView;
	private ContentItem contentItem;
	private ImageButton action;
	private TextView title;
	private TextView author;
	private TextView size;
	private TextView length;
	private ImageView artwork;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Each view builds its own repository instances from its context; the view registers on them
	 * as a listener in onAttachedToWindow.
	 */
	private ArtworkRepository artworkRepository;
	private ContentFileRepository contentFileRepository;
	/**
	 * Small-image file name of the bound item, or null when it has none; repository callbacks
	 * compare file names against it to tell artwork from content downloads.
	 */
	private String artworkFileName;
	/**
	 * True when the item itself, or every one of its children, is in the current playlist;
	 * recomputed by updatePlaylistState and changed by togglePlaylist and removeDownloadedFiles.
	 */
	private Boolean isInPlaylist;
	/**
	 * Assigned only once updatePlaylistState or togglePlaylist finds all children listed, and
	 * cleared when they are removed.
	 */
	private Boolean areChildrenInPlaylist;
	
	/**
	 * Inflates the row layout into this view and hides the progress widgets; no content is bound
	 * until setContentItem is called.
	 */
	public HorizontalContentItemView(Context context)
	{
		super(context);
		
		artworkRepository 		= new ArtworkRepository(context);
		contentFileRepository 	= new ContentFileRepository(context);
		
		/*
		 * Inflate the layout
		 */
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		horizontalContentItemView = inflater.inflate(R.layout.view_horizontal_content_item, this, true);
		
		/*
		 * Get view references
		 */
		action 					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_action);
		// Kept unfocusable so the button does not take focus away from the row containing it.
		action.setFocusable(false);
		action.setOnClickListener(this);
		artwork					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_artwork);
		author					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_author);
		title 					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_title);
		size 					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_size);
		length 					= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_length);
		progressBar 			= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_progress_bar);
		progressBar.setVisibility(INVISIBLE);
		progressText			= horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_progress_text);
		progressText.setVisibility(INVISIBLE);
		
		isInPlaylist = false;
	}
	
	/**
	 * Unregisters from every source registered in onAttachedToWindow, so the repositories and
	 * singleton controllers stop calling back into a detached row.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		artworkRepository.removeOnRepositoryFileDownloadedListener(this);
		contentFileRepository.removeOnRepositoryFileDownloadedListener(this);
		contentFileRepository.removeOnRepositoryFileDownloadProgressedListener(this);
		MediaPlayerController.getInstance().removeNowPlayingChangedListener(this);
		PlaylistController.getInstance().removeOnCurrentPlaylistChangedListener(this);
	}
	
	/**
	 * Callbacks are received only while the view is attached, and they can arrive before
	 * setContentItem has run.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	
		artworkRepository.addOnRepositoryFileDownloadedListener(this);
		contentFileRepository.addOnRepositoryFileDownloadedListener(this);
		contentFileRepository.addOnRepositoryFileDownloadProgressedListener(this);
		MediaPlayerController.getInstance().addNowPlayingChangedListener(this);
		PlaylistController.getInstance().addOnCurrentPlaylistChangedListener(this);
	}

	/**
	 * Resets progress first, so the previous item's percentage is not shown. Children are loaded
	 * before anything else because the download, playlist and click logic all consult them.
	 * Artwork is decoded at once if it is already on disk; otherwise it is requested and set later
	 * by onRepositoryFileDownloaded. The final three updates align the button, background and
	 * playlist icon with the new item.
	 */
	public void setContentItem(ContentItem contentItem) {
		progressText.setText("");
		progressBar.setProgress(0);
		
		/*
		 * Set the content item
		 */
		this.contentItem = contentItem;
		
		loadContentItemChildren();
		
		/*
		 * Update artwork
		 */
		artworkFileName = contentItem.getFileName("Small Image");
		
		/*
		 * Update title
		 */
		title.setText(contentItem.getName());
		
		/*
		 * Update author
		 */
		author.setText(contentItem.getAuthor());
		
		/*
		 * Set Artwork
		 */
		if(artworkFileName == null) {
			// No small image, so any bitmap left from the previously bound item is cleared.
			artwork.setImageBitmap(null);
		} else if(!artworkRepository.fileExists(getRootContentId(), contentItem.getContentId(), artworkFileName)) {
			/*
			 * Set small artwork
			 */
			artworkRepository.requestFile(getRootContentId(), contentItem.getContentId(), artworkFileName, 0L);
		} else {
			String filePath = artworkRepository.getFilePath(getRootContentId(), contentItem.getContentId(), artworkFileName);
			setArtwork(filePath);
		}
		
		/*
		 * Update file size
		 */
		size.setText(contentItem.getFileSizeString());
		
		/*
		 * Update file length
		 */
		if(contentItem.getContentType().equals("eBook")) {
			// eBooks show no duration.
			length.setText("");
		} else {
			length.setText(contentItem.getDurationString());	
		}
		
		updateDownloadState();
		updateNowPlayingState();
		updatePlaylistState();
	}
	
	/**
	 * Hides the progress widgets and shows the button; updatePlaylistState picks the icon
	 * afterwards.
	 */
	private void setDownloaded() {
		progressText.setVisibility(INVISIBLE);
		progressBar.setVisibility(INVISIBLE);
		action.setVisibility(VISIBLE);
	}
	
	private void setNotDownloaded() {
		/*
		 * Show download button
		 */
		action.setVisibility(VISIBLE);
		action.setImageResource(R.drawable.ic_download);
		progressText.setVisibility(INVISIBLE);
		progressBar.setVisibility(INVISIBLE);
	}
	
	/**
	 * Decodes on the calling thread; a null result from decodeFile clears the image.
	 */
	private void setArtwork(String filePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		artwork.setImageBitmap(bitmap);
	}
	
	/**
	 * Truncates the value: 42.9 shows as 42 on both the bar and the text.
	 */
	private void setDownloadProgress(Double percent) {
		progressBar.setProgress(percent.intValue());
		progressText.setText("" + percent.intValue());
	}
	
	/**
	 * The text stays blank until the first progress callback arrives.
	 */
	private void setDownloading() {
		/*
		 * Show progress text and bar
		 */
		progressText.setVisibility(VISIBLE);
		progressText.setText("");
		progressBar.setVisibility(VISIBLE);
		action.setVisibility(INVISIBLE);
	}
	
	/**
	 * Downloaded is checked first, so a row whose files all exist shows as downloaded even if some
	 * request is still reported; otherwise any requested file means downloading.
	 */
	private void updateDownloadState() {
		if(isDownloaded()) {
			setDownloaded();
			// Only the downloaded state gets a play or playlist icon, so the icon is refreshed
			// here.
			updatePlaylistState();
		} else if(isDownloading()) {
			setDownloading();
		} else {
			setNotDownloaded();
		}
	}
	
	/**
	 * Fills the children from the local cache once per item, looking them up with the item's own
	 * content id as the root id.
	 */
	private void loadContentItemChildren() {
		if(!contentItem.hasLoadedChildren()) {
			ContentCache contentCache = new ContentCache(this.getContext(), "");
			ContentItem[] children = contentCache.getContentByRootContentId(contentItem.getContentId());
			contentItem.setChildren(children);
		}
	}
	
	/**
	 * An item without a root id is its own root: an item with content id 7 and a null root uses 7
	 * as the repository key.
	 */
	private Long getRootContentId() {
		return contentItem.getRootContentId() == null ? contentItem.getContentId() : contentItem.getRootContentId();
	}
	
	/**
	 * Applies the current now-playing item immediately rather than waiting for the next change
	 * event.
	 */
	private void updateNowPlayingState() {
		onNowPlayingChanged(MediaPlayerController.getInstance().getNowPlaying());
	}
	
	/**
	 * Does nothing unless the item is downloaded. Videos and Books get a play icon, and other
	 * stores get a playlist on or off icon. For example, a parent with 3 children shows on when
	 * all 3 are listed, but off when only 2 are, unless the parent itself is listed.
	 */
	private void updatePlaylistState() {
		if(isDownloaded()) {
			if(contentItem.getStore().equals("Videos") || contentItem.getStore().equals("Books")){
				action.setImageResource(R.drawable.ic_play_small);	
			} else {
				isInPlaylist = false;
				
				Playlist currentPlaylist = PlaylistController.getInstance().getCurrentPlaylist();
				
				if(contentItem.hasChildren()) {
					// Counts the children present in the playlist; the count must equal
					// getChildCount for the children to count as listed.
					Integer childCount = 0;	
					for(ContentItem childItem : contentItem.getChildren()) {
						if(currentPlaylist.isInPlaylist(childItem)) {
							childCount++;
						}
					}
					
					if(childCount.equals(contentItem.getChildCount())) {
						isInPlaylist = true;
						areChildrenInPlaylist = true;
					}
				}
				
				// A directly listed item counts as in the playlist whatever its children's state.
				if(currentPlaylist.isInPlaylist(contentItem)) {
					isInPlaylist = true;
				}
				
				if(isInPlaylist) {
					action.setImageResource(R.drawable.ic_playlist_on);
				} else {
					action.setImageResource(R.drawable.ic_playlist_off);
				}
			}
		}
	}
	
	/**
	 * Requests each downloadable file that is not yet on disk, either directly or through the
	 * repository buffer. onRepositoryFileDownloaded starts the buffered ones later. Each file is
	 * addressed by the root id, its own content id and its name.
	 */
	public void downloadContent() {
		progressText.setText("");
		
		/*
		 * Download all files related to the content item 
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				String fileName = contentFiles[i].getName();
				Long contentId = contentFiles[i].getContentId();
				
				if(!contentFileRepository.fileExists(rootContentId, contentId, fileName)) {
					/*
					 * At most 4 active requests; further requests are buffered
					 */
					if(contentFileRepository.getRequests().size() < 4) {
						contentFileRepository.requestFile(rootContentId, contentId, fileName, contentFiles[i].getLength());
					} else {
						contentFileRepository.bufferRequest(rootContentId, contentId, fileName, contentFiles[i].getLength());
					}
				}
			}
		}
	}
	
	/**
	 * True only when there is at least one downloadable file and every one exists on disk. The
	 * loop never stops early, so all files are checked.
	 */
	public Boolean isDownloaded() {
		Boolean isNotDownloaded = false;
		
		/*
		 * Check if all related files to the content item have been downloaded 
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				Long contentId = contentFiles[i].getContentId();
				String fileName = contentFiles[i].getName();
				
				if(!contentFileRepository.fileExists(rootContentId, contentId, fileName)) {
					isNotDownloaded = true;
				}
			}
		} else {
			// An item with no downloadable files counts as not downloaded, which leaves it on the
			// download path.
			isNotDownloaded = true;
		}

		return !isNotDownloaded;
	}
	
	/**
	 * Returns at the first file found on disk, and false when there are no downloadable files.
	 */
	public Boolean hasDownloadedFiles() {
		/*
		 * Check if any related file of the content item has been downloaded 
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				Long contentId = contentFiles[i].getContentId();
				String fileName = contentFiles[i].getName();
				
				if(contentFileRepository.fileExists(rootContentId, contentId, fileName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True if the repository reports any of the item's files as requested; false when there are no
	 * downloadable files.
	 */
	public Boolean isDownloading() {
		Boolean isDownloading = false;
		
		/*
		 * Check if any related file of the content item has been requested
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				String fileName = contentFiles[i].getName();
				Long contentId = contentFiles[i].getContentId();
				if(contentFileRepository.hasBeenRequested(rootContentId, contentId, fileName)) {
					isDownloading = true;
				}
			}
		}
		
		return isDownloading;
	}
	
	/**
	 * Before deleting files, takes the item and its children out of the current playlist and stops
	 * playback if one of them is playing. Each changed playlist is stored back through
	 * PlaylistController.
	 */
	public void removeDownloadedFiles() {
		ContentItem nowPlaying = MediaPlayerController.getInstance().getNowPlaying();
		Playlist currentPlaylist = PlaylistController.getInstance().getCurrentPlaylist();
		
		if(currentPlaylist.isInPlaylist(contentItem)) {
			currentPlaylist.removeItem(contentItem);
			PlaylistController.getInstance().setCurrentPlaylist(currentPlaylist);
			isInPlaylist = false;
		}
		if(nowPlaying != null && nowPlaying.getContentId().equals(contentItem.getContentId())){
			MediaPlayerController.getInstance().stop();
			MediaPlayerController.getInstance().terminateAllActivity();
		}
		
		// Children go through the same checks; playback stops only when the playing item's id
		// matches a child.
		for(ContentItem childItem : contentItem.getChildren()) {
			if(nowPlaying != null && nowPlaying.getContentId().equals(childItem.getContentId())){
				MediaPlayerController.getInstance().stop();
				MediaPlayerController.getInstance().terminateAllActivity();
			}
			if(currentPlaylist.isInPlaylist(childItem)) {
				currentPlaylist.removeItem(childItem);
				PlaylistController.getInstance().setCurrentPlaylist(currentPlaylist);
				areChildrenInPlaylist = false;
			}
		}
		
		/*
		 * Remove downloaded files related to the content item
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				Long contentId = contentFiles[i].getContentId();
				String fileName = contentFiles[i].getName();
				contentFileRepository.removeDownloadedFile(rootContentId, contentId, fileName);
			}
		}
		
		// Refreshes the button and progress widgets from the repository after deletion.
		updateDownloadState();
	}
	
	public void cancelDownload() {
		/*
		 * Cancel all requests associated with the content item
		 */
		ContentFile contentFiles[] = contentItem.getDownloadableFiles(true);
		if(contentFiles.length > 0) {
			Long rootContentId = getRootContentId();
			for(int i = 0; i < contentFiles.length; ++i) {
				Long contentId = contentFiles[i].getContentId();
				String fileName = contentFiles[i].getName();
				/*
				 * Cancel the request to download a content item
				 */
				if(!contentFileRepository.cancelBufferedRequest(rootContentId, contentId, fileName)) {
					contentFileRepository.cancelDownloadRequest(rootContentId, contentId, fileName);
				}
			}
		}
		
		updateDownloadState();
	}
	
	/**
	 * Row click: an item with children opens its child list; otherwise a downloaded item plays and
	 * any other item starts downloading.
	 */
	public void onClicked() {
		performContentItemAction(contentItem.hasChildren() ? ContentItemAction.ViewChildren : (isDownloaded() ? ContentItemAction.Play : ContentItemAction.Download));
	}

	private void performContentItemAction(ContentItemAction action) {
		switch(action) {
			// Switches the row to the downloading state at once, before any progress callback
			// arrives.
			case Download:	downloadContent(); setDownloading(); break;
			case TogglePlaylist: togglePlaylist(); break;
			case Play:	playContent(); break;
			case ViewChildren: viewChildContentItems(); break;
			default: break;
		}
	}
	
	/**
	 * Videos open VideoActivity with the content id, Books do nothing here, and other stores pass
	 * the path of the first file from getDownloadableFiles(false) to the media player.
	 */
	private void playContent() {
		if(contentItem.getStore().equals("Videos")) {
			Context context = getContext();
			Intent videoIntent = new Intent(context, VideoActivity.class);
			videoIntent.putExtra("ContentId", contentItem.getContentId());
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// Activity.
			videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(videoIntent);
		} else if (!contentItem.getStore().equals("Books")) {
			ContentFile[] contentFiles = contentItem.getDownloadableFiles(false);
			if(contentFiles != null && contentFiles.length > 0) {
				ContentFile contentFile = contentFiles[0];
				// The file is looked up by name alone, while the other repository calls also pass
				// the root and content ids.
				File file = contentFileRepository.getFile(contentFile.getName());
				MediaPlayerController.getInstance().playItem(contentItem, file.getPath(), null, false);
			}
		}
	}
	
	/**
	 * When the row is marked as listed, removes the item if it is listed, or otherwise every
	 * listed child. When it is not marked, it adds a downloaded item plus each child not yet
	 * listed. The changed playlist is saved through the controller and the icon is recomputed from
	 * it.
	 */
	private void togglePlaylist() {
		Playlist currentPlaylist = PlaylistController.getInstance().getCurrentPlaylist();
		if(isInPlaylist) {
			if(currentPlaylist.isInPlaylist(contentItem)) {
				currentPlaylist.removeItem(contentItem);
				isInPlaylist = false;
			} else if(areChildrenInPlaylist) {
				for(ContentItem item : contentItem.getChildren()) {
					if(currentPlaylist.isInPlaylist(item)) {
						currentPlaylist.removeItem(item);
					}
				}
				isInPlaylist = false;
				areChildrenInPlaylist = false;
			}
		} else {
			if(isDownloaded()) {
				ContentFile[] downloadableFiles = contentItem.getDownloadableFiles(false);
				// The item itself is added only when getDownloadableFiles(false) returns files;
				// its children are handled separately below.
				if(downloadableFiles.length > 0) {
					currentPlaylist.addItem(contentItem);
					isInPlaylist = true;
				} 
				
				if(contentItem.hasChildren()) {
					for(ContentItem childItem : contentItem.getChildren()) {
						if(!currentPlaylist.isInPlaylist(childItem)) {
							currentPlaylist.addItem(childItem);
						}
					}
					isInPlaylist = true;
					areChildrenInPlaylist = true;
				}
			}
		}
		
		PlaylistController.getInstance().setCurrentPlaylist(currentPlaylist);
		updatePlaylistState();
	}
	
	/**
	 * Opens ContentItemActivity with this item's content id.
	 */
	private void viewChildContentItems() {
		Context context = getContext();
		Intent contentTypeIntent = new Intent(context, ContentItemActivity.class);
		contentTypeIntent.putExtra("ContentId", contentItem.getContentId());
		contentTypeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(contentTypeIntent);
	}

	/**
	 * Only the action button uses this listener.
	 */
	@Override
	public void onClick(View view) {
		int viewId = view.getId();

		switch(viewId) {
			case R.id.view_horizontal_content_item_action: onActionClicked(); break;
		}
	}
	
	/**
	 * Button click: Videos and Books play once downloaded, and other stores toggle the playlist;
	 * an item that is not downloaded starts downloading. Unlike onClicked, this never opens the
	 * child list.
	 */
	private void onActionClicked() {
		if(contentItem.getStore().equals("Videos") || contentItem.getStore().equals("Books")) {
			performContentItemAction(isDownloaded() ? ContentItemAction.Play : ContentItemAction.Download);
		} else {
			performContentItemAction(isDownloaded() ? ContentItemAction.TogglePlaylist : ContentItemAction.Download);
		}
	}
	
	/**
	 * Actions dispatched by performContentItemAction.
	 */
	enum ContentItemAction {
		Download,
		TogglePlaylist,
		Play,
		ViewChildren
	}

	@Override
	public void onViewAttachedToWindow(View view) {
		Log.d("Horizontal ContentItem View", "attached to window");
	}

	@Override
	public void onViewDetachedFromWindow(View view) {
		Log.d("Horizontal ContentItem View", "detached from window");
	}
	
	/**
	 * Highlights the row only when the playing item has this item's content id; a playing child
	 * does not highlight its parent.
	 */
	@Override
	public void onNowPlayingChanged(final ContentItem nowPlayingItem) {
		if(nowPlayingItem != null && nowPlayingItem.getContentId().equals(contentItem.getContentId())) {
			horizontalContentItemView.setBackgroundColor(getResources().getColor(R.color.content_item_now_playing_background_color));
		} else {
			horizontalContentItemView.setBackgroundColor(getResources().getColor(R.color.content_item_background_color));
		}
	}

	/**
	 * Recomputes the icon from the controller's current playlist rather than from the argument.
	 */
	@Override
	public void OnCurrentPlaylistChanged(Playlist playlist) {
		updatePlaylistState();
	}
	
	/**
	 * Ignores events that arrive before an item is bound, that belong to other roots or unrelated
	 * content ids, or that are for the artwork file. The repository computes the percentage for
	 * the whole item, and post applies it on the view's UI thread.
	 */
	@Override
	public void onRepositoryFileDownloadProgressed(Long rootId, Long contentId, String fileName) {
		if(contentItem != null) {
			Boolean isChild = contentItem.isChild(contentId);
			if(getRootContentId().equals(rootId)) {
				if(contentItem.getContentId().equals(contentId) || isChild)
				{
					if(!fileName.equals(artworkFileName)) { // Check if it's artwork or not.
						final double percent = contentFileRepository.calculatePercentage(contentItem);
						post(new Runnable() {
					        @Override
					        public void run() {
					        	setDownloadProgress(percent);
					        }
					    });
					}
				}
			}
		}
	}

	/**
	 * Artwork is matched by file name and sets the image. Content files of the item or a child
	 * refresh the download state. The buffer check below runs for every finished file, including
	 * files of other items.
	 */
	@Override
	public void onRepositoryFileDownloaded(Long rootId, Long contentId, String fileName, String filePath) {
		if(getRootContentId().equals(rootId)) {
			if(fileName.equals(artworkFileName)) {
				setArtwork(filePath);
			} else if(contentItem.getContentId().equals(contentId) || contentItem.isChild(contentId)) {
				updateDownloadState();	
			}
		}
		
		/*
		 * A request has finished so we need to check the buffer for any existing requests
		 */
		if(contentFileRepository.getRequests().size() < 4) {
			RepositoryRequest request = contentFileRepository.getNextBufferedRequest();
			if(request != null) {
				/*
				 * Request the file
				 */
				contentFileRepository.requestFile(request.getRootId(), request.getContentId(), request.getFileName(), request.getTotalSize());
				/*
				 * Remove request from buffer
				 */
				contentFileRepository.removeBufferedRequest(request.getRootId(), request.getContentId(), request.getFileName());
			}
		}
	}

}
