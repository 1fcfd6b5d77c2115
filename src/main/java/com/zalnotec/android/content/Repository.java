/*
 * Keeps a local store of content files and downloads missing ones in the background. requestFile
 * records an active request and hands a launcher to the subclass's Executor, which starts an
 * AsyncTask that streams the file through FileServiceClient into a .tmp file, updates the
 * request's downloaded size after each chunk and renames the file when the stream ends. When the
 * task finishes, the request and any cancel marker are dropped and downloaded listeners are told.
 * Active requests, buffered requests and cancel markers live in three lists supplied by the
 * subclass, guarded by the object monitor and by the subclass's Lock. Cancelling only adds a
 * marker that the download loop checks before each chunk, and calculatePercentage combines disk
 * state with request progress into one figure per content item.
 */
package com.zalnotec.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnotec.android.service.file.FileServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

public abstract class Repository
{
    /**
     * Read once at construction, with empty strings when unset; each download builds its
     * FileServiceClient from these.
     */
    private String userName;
    private String password;
    /**
     * Directory that every file name is resolved against, fixed at construction.
     */
    private String repositoryPath;
    
    public Repository(Context context)
    {
        SharedPreferences preferences = 
            context.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS",
                Context.MODE_PRIVATE);
        this.userName = preferences.getString("USER_NAME", "");
        this.password = preferences.getString("PASSWORD", "");
        // getRepositoryPath is abstract and runs here, inside the superclass constructor, before
        // the subclass's own field initializers have run.
        this.repositoryPath = getRepositoryPath(context);
    }
    
    /**
     * Resolves a name inside the repository directory and rejects any name whose canonical form,
     * after resolving .. and links, lies outside it. Example: with path /data/repo, "a/b.pdf"
     * passes as /data/repo/a/b.pdf, while "../x" becomes /data/x and throws
     * IllegalArgumentException. The trailing separator stops /data/repo2/x from passing as a
     * prefix match, and it also rejects "." because that resolves to the directory itself.
     */
    public File getFile(String fileName)
    {
        File file = new File(repositoryPath, fileName);
        try
        {
            String basePath = new File(repositoryPath, ".").getCanonicalPath();
            if (!basePath.endsWith(File.separator))
            {
                basePath += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath))
            {
                throw new IllegalArgumentException("Invalid file name " + fileName);
            }
        }
        catch (IOException e)
        {
            // A failure to canonicalise is reported the same way as a name that escapes the
            // directory.
            throw new IllegalArgumentException("Invalid file name " + fileName, e);
        }
        return file;
    }
    
    /**
     * The ids are ignored and only the name decides the path, so equal names under different
     * content items share one file.
     */
    public String getFilePath(Long rootContentId, Long contentId, String fileName)
    {
        return getFile(fileName).getPath();
    }
    
    public Boolean fileExists(Long rootContentId, Long contentId, String fileName)
    {
        return getFile(fileName).exists();
    }
    
    /**
     * Returns the active request for the file, creating one and starting its download when the
     * file is neither on disk nor already requested. Returns null when the file is on disk and
     * nothing is requested. A buffered request for the same file does not count here.
     */
    public synchronized RepositoryRequest requestFile(Long rootContentId, Long contentId,
        String fileName, Long fileLength)
    {
        Lock mutex = getLock();
        mutex.lock();
        
        RepositoryRequest foundRequest = null;
        
        try
        {
            foundRequest = getRequest(rootContentId, contentId, fileName);
            // The check and the add happen under the same lock, so concurrent calls for one file
            // start at most one download.
            if (!fileExists(rootContentId, contentId, fileName) && foundRequest == null)
            {
                ArrayList<RepositoryRequest> requests = getRequests();
                foundRequest = new RepositoryRequest(rootContentId, contentId, 
                    fileName, fileLength == null ? null : Double.valueOf(fileLength.doubleValue()));
                requests.add(foundRequest);
                
                // The path is fixed now, so the task writes to the same place that fileExists
                // later checks.
                String outputFilePath = getFilePath(rootContentId, contentId, fileName);
                Executor executor = getExecutor();
                // The Executor only runs the launcher, and the download itself runs on AsyncTask's
                // pool, so this call returns at once.
                executor.execute(new RunnableAsyncTask(rootContentId, contentId, 
                    fileName, fileLength, outputFilePath));
            }
        }
        finally
        {
            mutex.unlock();
        }
        return foundRequest;
    }
    
    /**
     * Queues a request without starting a download. Unlike requestFile it takes no lock itself;
     * only the lookup inside getBufferedRequest is guarded. Nothing in this class moves a buffered
     * request into the active list.
     */
    public RepositoryRequest bufferRequest(Long rootContentId, Long contentId,
        String fileName, Long fileLength)
    {
        RepositoryRequest foundRequest = getBufferedRequest(rootContentId, contentId, fileName);
        if (!fileExists(rootContentId, contentId, fileName) && foundRequest == null)
        {
            ArrayList<RepositoryRequest> bufferedRequests = getBufferedRequests();
            foundRequest = new RepositoryRequest(rootContentId, contentId, 
                fileName, fileLength == null ? null : Double.valueOf(fileLength.doubleValue()));
            bufferedRequests.add(foundRequest);
        }
        return foundRequest;
    }
    
    /**
     * Peeks at the first buffered request without removing it, so repeated calls return the same
     * one until removeBufferedRequest or cancelBufferedRequest drops it. Returns null when the
     * list is empty.
     */
    public RepositoryRequest getNextBufferedRequest()
    {
        RepositoryRequest nextRequest = null;
        ArrayList<RepositoryRequest> bufferedRequests = getBufferedRequests();
        if (bufferedRequests.size() > 0)
        {
            nextRequest = bufferedRequests.get(0);
        }
        return nextRequest;
    }
    
    /**
     * Runs on the AsyncTask thread. It reads in 1 MiB chunks into a .tmp file, so a partly written
     * file never appears under the name that fileExists checks. It returns true whether the
     * download completed, was cancelled or failed, so the result carries no success information.
     */
    private Boolean downloadFile(Long rootContentId, Long contentId, 
        String fileName, Long fileLength, String outputFileName)
    {
        InputStream input = null;
        FileOutputStream output = null;
        try
        {
            FileServiceClient client = new FileServiceClient(userName, password);
            
            input = client.getFile(rootContentId, contentId, fileName);
            
            // Download into a temporary file that is renamed once complete
            String outputTempName = outputFileName + ".tmp";
            output = new FileOutputStream(outputTempName);
            
            byte data[] = new byte[1024 * 1024];
            Double downloadedSize = 0d;
            Integer readResult = input.read(data);
            while (readResult != -1)
            {
                // Cancellation is checked once per chunk, so a marker added mid-read takes effect
                // at the next chunk boundary, and data already written is discarded with the temp
                // file.
                if (shouldCancelDownload(rootContentId, contentId, fileName))
                {
                    output.close();
                    
                    File file = new File(outputTempName);
                    if (file.exists())
                    {
                        file.delete();
                    }
                    
                    List<RepositoryDownloadCancelledListener> downloadCancelledListeners = 
                        getDownloadCancelledListeners();
                    for (RepositoryDownloadCancelledListener downloadCancelledListener: downloadCancelledListeners)
                    {
                        downloadCancelledListener.onRepositoryDownloadCancelled(
                            rootContentId, contentId, fileName);
                    }
                    
                    // Clears the marker so that a later request for the same file is not cancelled
                    // at once. This call matches by root id and name only.
                    removeCancelRequest(rootContentId, fileName);
                    break;
                }
                
                // downloadedSize counts total bytes so far. updateRequest stores it on the active
                // request, where calculatePercentage divides it by the total size.
                downloadedSize += readResult;
                output.write(data, 0, readResult);
                updateRequest(rootContentId, contentId, fileName, downloadedSize);
                
                // Progress listeners are told only when a positive total length is known, and they
                // receive the ids alone.
                if (fileLength != null && fileLength > 0)
                {
                    List<RepositoryFileDownloadProgressedListener> fileDownloadProgressedListeners = 
                        getFileDownloadProgressedListeners();
                    for (RepositoryFileDownloadProgressedListener fileDownloadProgressedListener : fileDownloadProgressedListeners)
                    {
                        fileDownloadProgressedListener.onRepositoryFileDownloadProgressed(
                            rootContentId, contentId, fileName);
                    }
                }
                
                readResult = input.read(data);
            }
            
            // Reached at end of stream and also after a cancel. After a cancel the temp file has
            // already been deleted, so no file appears under the final name.
            File file = new File(outputTempName);
            file.renameTo(new File(outputFileName));
        }
        catch (Exception e)
        {
            // Any failure is only logged. The partial .tmp file is left in place and is not
            // renamed.
            Log.d("Repository", "Error Downloading file " + fileName, e);
        }
        finally
        {
            try
            {
                if (input != null) input.close();
                if (output != null) output.close();
            }
            catch (Exception e) {}
        }
        return true;
    }
    
    /**
     * Linear search of the active list, matching all three keys with equals, that returns the
     * first match or null. An exception during the search, such as one from a request with a null
     * id, also yields null.
     */
    public synchronized RepositoryRequest getRequest(Long rootContentId, Long contentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        
        RepositoryRequest result = null;
        
        try
        {
            ArrayList<RepositoryRequest> requests = getRequests();
            for (RepositoryRequest request : requests)
            {
                if (request.getRootId().equals(rootContentId) && 
                    request.getContentId().equals(contentId) &&
                    request.getFileName().equals(fileName))
                {
                    result = request;
                    break;
                }
            }
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
        return result;
    }
    
    /**
     * Same search as getRequest, over the buffered list.
     */
    public synchronized RepositoryRequest getBufferedRequest(Long rootContentId, Long contentId, 
                                                             String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        
        RepositoryRequest result = null;
        
        try
        {
            ArrayList<RepositoryRequest> requests = getBufferedRequests();
            for (RepositoryRequest request : requests)
            {
                if (request.getRootId().equals(rootContentId) && 
                    request.getContentId().equals(contentId) &&
                    request.getFileName().equals(fileName))
                {
                    result = request;
                    break;
                }
            }
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
        return result;
    }
    
    /**
     * True when the file is active or buffered; files on disk and cancel markers are not
     * considered.
     */
    public synchronized Boolean hasBeenRequested(Long rootContentId, Long contentId, String fileName)
    {
        if (this.getRequest(rootContentId, contentId, fileName) == null &&
            this.getBufferedRequest(rootContentId, contentId, fileName) == null)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Called when a task finishes, this removes the active request matched on all three keys.
     */
    private synchronized void removeRequest(Long rootContentId, Long contentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        try
        {
            ArrayList<RepositoryRequest> requests = getRequests();
            RepositoryRequest foundRequest = getRequest(rootContentId, contentId, fileName);
            requests.remove(foundRequest);
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
    }
    
    /**
     * Removes the buffered request matched on all three keys; an active download of the same file
     * is not affected.
     */
    public synchronized void removeBufferedRequest(Long rootContentId, Long contentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        try
        {
            ArrayList<RepositoryRequest> requests = getBufferedRequests();
            RepositoryRequest foundRequest = getBufferedRequest(rootContentId, contentId, fileName);
            requests.remove(foundRequest);
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
    }
    
    /**
     * Deletes by name only, whatever the ids. A download of the same name that is still running
     * can recreate the file when it renames its temp file.
     */
    public void removeDownloadedFile(Long rootContentId, Long contentId, String fileName)
    {
        File file = getFile(fileName);
        file.delete();
    }
    
    /**
     * Only adds a marker that the running download polls; the request itself is removed when its
     * task finishes. A marker is added only while the file is requested and not yet marked, and
     * the task's end removes one left over.
     */
    public synchronized void cancelDownloadRequest(Long rootContentId, Long contentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        
        try
        {
            if (getRequest(rootContentId, contentId, fileName) != null &&
                !shouldCancelDownload(rootContentId, contentId, fileName))
            {
                ArrayList<RepositoryRequest> repositoryRequests = getCancelRequests();
                // The marker's size is never read; shouldCancelDownload and removeCancelRequest
                // look only at its keys.
                RepositoryRequest request = new RepositoryRequest(rootContentId, contentId, fileName, 0d);
                repositoryRequests.add(request);
            }
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
    }

    /**
     * Drops a buffered request before any download of it starts, returning true only if one was
     * found and removed. Active downloads are not affected; cancelDownloadRequest handles those.
     */
    public synchronized boolean cancelBufferedRequest(Long rootContentId, Long contentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        
        boolean result = false;
        try
        {
            RepositoryRequest foundRequest = getBufferedRequest(rootContentId, contentId, fileName);
            if (foundRequest != null)
            {
                removeBufferedRequest(rootContentId, contentId, fileName);
                result = true;
            }
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
        return result;
    }
    
    /**
     * Matches on root id and name, ignoring the content id, and removes the first marker found.
     */
    private synchronized void removeCancelRequest(Long rootContentId, String fileName)
    {
        Lock mutex = getLock();
        mutex.lock();
        try
        {
            ArrayList<RepositoryRequest> requests = getCancelRequests();
            RepositoryRequest foundRequest = null;
            Iterator<RepositoryRequest> iterator = requests.iterator();
            while (iterator.hasNext())
            {
                RepositoryRequest request = iterator.next();
                if (request.getRootId().equals(rootContentId) &&
                    request.getFileName().equals(fileName))
                {
                    foundRequest = request;
                    break;
                }
            }
            requests.remove(foundRequest);
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
    }
    
    /**
     * Checked before every chunk of a running download. Unlike removeCancelRequest it matches all
     * three keys, and it uses only the object monitor, not the Lock.
     */
    public synchronized Boolean shouldCancelDownload(Long rootContentId, Long contentId, String fileName)
    {
        boolean result = false;
        ArrayList<RepositoryRequest> cancelRequests = getCancelRequests();
        for (RepositoryRequest request : cancelRequests)
        {
            if (request.getContentId().equals(contentId) &&
                request.getRootId().equals(rootContentId) &&
                request.getFileName().equals(fileName))
            {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Matches on root id and name, ignoring the content id, and sets the downloaded size on the
     * first match. If no active request matches, foundRequest stays null, and the exception that
     * follows is caught, so the update is dropped.
     */
    public synchronized void updateRequest(Long rootContentId, Long contentId, 
        String fileName, Double downloadedSize)
    {
        Lock mutex = getLock();
        mutex.lock();
        try
        {
            ArrayList<RepositoryRequest> requests = getRequests();
            RepositoryRequest foundRequest = null;
            Iterator<RepositoryRequest> iterator = requests.iterator();
            while (iterator.hasNext())
            {
                RepositoryRequest request = iterator.next();
                if (request.getRootId().equals(rootContentId) && 
                    request.getFileName().equals(fileName))
                {
                    foundRequest = request;
                    break;
                }
            }
            foundRequest.setDownloadedSize(downloadedSize);
        }
        catch (Exception e) {}
        finally
        {
            mutex.unlock();
        }
    }
    
    /**
     * Each downloadable file counts as an equal share, whatever its size. Example: 4 files, 2 on
     * disk, 1 requested and half downloaded, 1 neither: share = 100 / 3 ≈ 33.3, result ≈ 66.7 +
     * 16.7 = 83.3. Files neither on disk nor requested are left out of the count, and with none
     * counted the result is 0.
     */
    public synchronized Double calculatePercentage(ContentItem contentItem)
    {
        // A top-level item, which has no root id, uses its own id as the root for the lookups
        // below.
        Long rootContentId = contentItem.getRootContentId() == null ? 
            contentItem.getContentId() : contentItem.getRootContentId();
        
        ContentFile[] downloadableFiles = contentItem.getDownloadableFiles(true);
        ArrayList<RepositoryRequest> pendingRequests = new ArrayList<RepositoryRequest>();
        
        int downloadedCounter = 0;
        for (ContentFile file : downloadableFiles)
        {
            Long childContentId = file.getContentId();
            String childFileName = file.getName();
            if (fileExists(rootContentId, childContentId, childFileName))
            {
                downloadedCounter++;
            }
            else
            {
                RepositoryRequest request = this.getRequest(
                    rootContentId, childContentId, childFileName);
                if (request != null)
                {
                    pendingRequests.add(request);
                }
                else
                {
                    request = this.getBufferedRequest(
                        rootContentId, childContentId, childFileName);
                    if (request != null)
                    {
                        pendingRequests.add(request);
                    }
                }
            }
        }
        
        if (pendingRequests.size() + downloadedCounter == 0)
        {
            return 0d;
        }
        Double percentage = (100d / (pendingRequests.size() + downloadedCounter)); 
        Double result = percentage * downloadedCounter;
        for (RepositoryRequest request : pendingRequests)
        {
            // A file of unknown length counts as not downloaded until it is on disk.
            if (request.getDownloadedSize() > 0d && request.getTotalSize() != null)
            {
                // A fraction between 0 and 1. For example, 5,000,000 of 10,000,000 bytes gives
                // 0.5, which adds half a share.
                Double percentComplete = request.getDownloadedSize() / request.getTotalSize();
                result += percentage * percentComplete;
            }
        }
        return result;
    }
    
    /**
     * Called from the constructor; its result fixes the directory that every file name resolves
     * in.
     */
    public abstract String getRepositoryPath(Context context);
    public abstract void addOnRepositoryFileDownloadedListener(
        RepositoryFileDownloadedListener repositoryFileDownloadedListener);
    public abstract void removeOnRepositoryFileDownloadedListener(
        RepositoryFileDownloadedListener repositoryFileDownloadedListener);
    /**
     * Read on the main thread each time a task finishes.
     */
    public abstract ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners();
    public abstract void addOnRepositoryFileDownloadProgressedListener(
        RepositoryFileDownloadProgressedListener repositoryFileDownloadProgressedListener);
    public abstract void removeOnRepositoryFileDownloadProgressedListener(
        RepositoryFileDownloadProgressedListener repositoryFileDownloadProgressedListener);
    /**
     * Read from the download thread after each chunk.
     */
    public abstract ArrayList<RepositoryFileDownloadProgressedListener> getFileDownloadProgressedListeners();
    public abstract void addOnRepositoryDownloadCancelledListener(
        RepositoryDownloadCancelledListener repositoryDownloadCancelledListener);
    public abstract void removeOnRepositoryDownloadCancelledListener(
        RepositoryDownloadCancelledListener repositoryDownloadCancelledListener);
    public abstract ArrayList<RepositoryDownloadCancelledListener> getDownloadCancelledListeners();
    /**
     * These three lists are changed in place through the returned references, so each getter must
     * return the same live list every time for adds and removes to persist.
     */
    public abstract ArrayList<RepositoryRequest> getRequests();
    public abstract ArrayList<RepositoryRequest> getBufferedRequests();
    public abstract ArrayList<RepositoryRequest> getCancelRequests();
    /**
     * This Lock is taken again while already held (requestFile calls getRequest, and
     * cancelBufferedRequest calls removeBufferedRequest), so it must be reentrant or those calls
     * would block themselves.
     */
    public abstract Lock getLock();
    /**
     * Runs only the short launcher that starts each RepositoryTask.
     */
    public abstract Executor getExecutor();
    
    /**
     * Carries one download's arguments to the Executor, then starts a RepositoryTask from there.
     */
    private class RunnableAsyncTask implements Runnable
    {
        private String outputPath;
        private Long rootId;
        private Long contentId;
        private Long fileLength;
        private String fileName;
        
        public RunnableAsyncTask(Long rootId, Long contentId, String fileName, 
            Long fileLength, String outputPath)
        {
            this.outputPath = outputPath;
            this.rootId = rootId;
            this.contentId = contentId;
            this.fileLength = fileLength;
            this.fileName = fileName;
        }
        
        @Override
        public void run()
        {
            RepositoryTask task = new RepositoryTask();
            String parameters[] = new String[5];
            // rootId and contentId must be non-null here or toString throws. A null length travels
            // as a null string and is parsed back to null.
            parameters[0] = this.rootId.toString();
            parameters[1] = this.contentId.toString();
            parameters[2] = this.fileName;
            parameters[3] = this.fileLength != null ? this.fileLength.toString() : null;
            parameters[4] = this.outputPath;
            
            // Downloads run side by side on AsyncTask's shared pool, separate from the subclass's
            // Executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
        }
    }
    
    /**
     * doInBackground runs the download off the main thread, and onPostExecute then runs on the
     * main thread with its result.
     */
    private class RepositoryTask extends AsyncTask<String, Void, Boolean>
    {
        private Long rootId = null;
        private Long contentId = null;
        private Long fileLength = null;
        private String fileName = null;
        private String outputFileName = null;
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            // The parsed values are kept in fields because onPostExecute needs them after the
            // download.
            this.rootId = Long.valueOf(params[0]);
            this.contentId = Long.valueOf(params[1]);
            this.fileName = params[2];
            String stringFileLength = params[3];
            if (stringFileLength != null)
                this.fileLength = Long.valueOf(stringFileLength);
            this.outputFileName = params[4];
            
            return downloadFile(rootId, contentId, fileName, 
                fileLength, outputFileName);
        }
        
        /**
         * Runs after every download, whether it completed, was cancelled or failed, since
         * downloadFile always returns true. Listeners get the final path even when no file was
         * written there.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            
            // Clears the active request, and a cancel marker that came too late to stop it, before
            // notifying, so listeners see the file as no longer requested.
            removeRequest(rootId, contentId, fileName);
            removeCancelRequest(rootId, fileName);
            
            List<RepositoryFileDownloadedListener> fileDownloadedListeners = getFileDownloadListeners();
            for (RepositoryFileDownloadedListener fileDownloadedListener : fileDownloadedListeners)
            {
                fileDownloadedListener.onRepositoryFileDownloaded(
                    rootId, contentId, fileName, outputFileName);
            }
        }
    }
}
