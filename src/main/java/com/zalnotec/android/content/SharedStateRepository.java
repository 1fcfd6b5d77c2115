/*
 * Base of the file repositories. It keeps every listener list, request list, the lock and the
 * executor in a State handed in by the subclass, so all instances of one subclass see the same
 * data whichever Context made them. ArtworkRepository and ContentFileRepository each keep their
 * own static State, so the two never share queues. The overrides here only read or change that
 * State, and getFolderPath gives subclasses their storage folder.
 */
package com.zalnotec.android.content;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A repository whose requests, listeners, lock and executor, its State, are shared by every
 * instance of its class: each subclass keeps one State in a static field and hands it in.
 */
abstract class SharedStateRepository extends Repository
{
    static class State
    {
        ArrayList<RepositoryRequest> requests = new ArrayList<RepositoryRequest>();
        ArrayList<RepositoryRequest> bufferedRequests = new ArrayList<RepositoryRequest>();
        ArrayList<RepositoryRequest> cancelRequests = new ArrayList<RepositoryRequest>();
        ArrayList<RepositoryFileDownloadedListener> fileDownloadedListeners = 
            new ArrayList<RepositoryFileDownloadedListener>();
        ArrayList<RepositoryFileDownloadProgressedListener> fileDownloadProgressedListeners = 
            new ArrayList<RepositoryFileDownloadProgressedListener>();
        ArrayList<RepositoryDownloadCancelledListener> downloadCancelledListeners = 
            new ArrayList<RepositoryDownloadCancelledListener>();
        /**
         * Reentrant, so a thread that holds it may take it again.
         */
        Lock lock = new ReentrantLock();
        /**
         * One worker thread per State, so tasks given to getExecutor run one at a time in
         * submission order across all instances of the subclass.
         */
        Executor executor = Executors.newSingleThreadExecutor();
    }
    
    private State state;
    
    SharedStateRepository(Context context, State state)
    {
        super(context);
        this.state = state;
    }
    
    /**
     * The folder of that name in getFilesDir(), created when missing.
     */
    static String getFolderPath(Context context, String folderName)
    {
        // Example: folderName "Content" gives getFilesDir()/Content.
        File folder = new File(context.getFilesDir(), folderName);
        // mkdirs returns false when the folder already exists, and the path is returned in either
        // case.
        folder.mkdirs();
        return folder.getPath();
    }
    
    @Override
    public void addOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener listener)
    {
        // A listener added through any instance is seen by every instance of the subclass.
        state.fileDownloadedListeners.add(listener);
    }
    
    @Override
    public void removeOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener listener)
    {
        state.fileDownloadedListeners.remove(listener);
    }
    
    /**
     * Listeners are told on the download threads while views add and remove themselves, so each
     * of these getters returns a copy.
     */
    @Override
    public ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners()
    {
        return new ArrayList<RepositoryFileDownloadedListener>(state.fileDownloadedListeners);
    }
    
    @Override
    public void addOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener listener)
    {
        state.fileDownloadProgressedListeners.add(listener);
    }
    
    @Override
    public void removeOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener listener)
    {
        state.fileDownloadProgressedListeners.remove(listener);
    }
    
    @Override
    public ArrayList<RepositoryFileDownloadProgressedListener> getFileDownloadProgressedListeners()
    {
        return new ArrayList<RepositoryFileDownloadProgressedListener>(state.fileDownloadProgressedListeners);
    }
    
    @Override
    public void addOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener listener)
    {
        state.downloadCancelledListeners.add(listener);
    }
    
    @Override
    public void removeOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener listener)
    {
        state.downloadCancelledListeners.remove(listener);
    }
    
    @Override
    public ArrayList<RepositoryDownloadCancelledListener> getDownloadCancelledListeners()
    {
        return new ArrayList<RepositoryDownloadCancelledListener>(state.downloadCancelledListeners);
    }
    
    @Override
    public ArrayList<RepositoryRequest> getRequests()
    {
        // Unlike the listener getters, the request getters return the live shared lists rather
        // than copies, so changes made through them reach every instance.
        return state.requests;
    }
    
    @Override
    public ArrayList<RepositoryRequest> getBufferedRequests()
    {
        return state.bufferedRequests;
    }
    
    @Override
    public ArrayList<RepositoryRequest> getCancelRequests()
    {
        return state.cancelRequests;
    }
    
    @Override
    public Lock getLock()
    {
        // The same lock object for every instance of the subclass.
        return state.lock;
    }
    
    @Override
    public Executor getExecutor()
    {
        return state.executor;
    }
}
