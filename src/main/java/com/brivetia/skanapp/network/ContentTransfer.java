/*
 * Matches pending content files to reachable targets and announces them through the network
 * callback from a worker thread. An entry moves from _queuePending, where it waits for its target,
 * to _queuePendingConfirm once it is announced. It leaves that list when onContentSentConfirmed
 * arrives or its file vanishes, and onContentNotSent puts it back in _queuePending while retries
 * remain. onTargetUp and onWifiPresent release _semaphoreContent, which wakes run for one
 * sendPendingContent pass; quit sets _done and releases it too. The public mutators and
 * sendPendingContent are synchronized on this object, so list changes from callers and from the
 * worker do not interleave.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.ContentEndPoint;
import com.brivetia.skanapp.messagefactory.MessageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class ContentTransfer extends Thread
{
    // List of messages pending to send
    private ArrayList<ContentEndPoint> _queuePending = new ArrayList<ContentEndPoint>();
    /**
     * Entries announced to a target and awaiting onContentSentConfirmed or onContentNotSent;
     * getTotalPending counts this list together with _queuePending.
     */
    private ArrayList<ContentEndPoint> _queuePendingConfirm = new ArrayList<ContentEndPoint>();
    // - If a target is found to host it, move it to the _queuePendingConfirm and
    //   send it out using notifyNewContent

    // Activation queue
    private ArrayList<ContentEndPoint> _queueTargets = new ArrayList<ContentEndPoint>();
    private IGo2GetNetworkCallback _networkNotify;
    /**
     * Set by onWifiPresent; onTargetUp wakes the worker only while this is true.
     */
    private boolean _isWifiPresent = false;
    private volatile boolean _done = false;
    /**
     * Used as a wake-up signal; permits add up, so several releases before run acquires give that
     * many passes.
     */
    private Semaphore _semaphoreContent;

    public synchronized int getTotalPending() {
        return _queuePending.size() + _queuePendingConfirm.size(); }

    /**
     * Sends the current combined count of both queues to the callback, if there is one; the return
     * value is always true.
     */
    private boolean notifyPendingContentCount2() {
        if (_networkNotify != null) {
            _networkNotify.handleMessage(ChannelMessageType.PendingContentCountChanged, getTotalPending());
        }
        return true;
    }

    /**
     * init and the first count notification run on the constructing thread, before start.
     */
    public ContentTransfer(Semaphore sem, IGo2GetNetworkCallback handlerContent ) {
        setName("ContentTransfer");
        _semaphoreContent = sem;
        _networkNotify = handlerContent;

        init();
        notifyPendingContentCount2();
    }

    /**
     * Targets are deduplicated by instance code, so a repeated onTargetUp with a new host or IP
     * for the same code keeps the first entry.
     */
    private void addTarget(ContentEndPoint target) {
        for (int k = 0; k < _queueTargets.size(); k++) {
            ContentEndPoint ep1 = _queueTargets.get(k);
            if (ep1.isTheOne(target.getInstanceCode())) {
                // Already there.
                return;
            }
        }
        _queueTargets.add(target);
    }

    // Target Activation notifications
    public synchronized void onTargetUp(String hostName, String ipAddress, byte[] instanceCode) {  // new target is up and running.
        ContentEndPoint target = new ContentEndPoint(hostName, ipAddress, instanceCode);
        addTarget(target);
        if (_isWifiPresent) {
            // Here are opportunities to process sentContent
            _semaphoreContent.release();
        }
    }

    /**
     * Unlike the other notifications this is not synchronized; passing false only stops future
     * wake-ups from onTargetUp and does not cancel a pass already running.
     */
    public void onWifiPresent(boolean present) {
        _isWifiPresent = present;
        if (_isWifiPresent) {
            // Here are opportunities to process sentContent
            _semaphoreContent.release();
        }
    }

    /**
     * Caller must hold the lock (sendPendingContent does). Iterating backwards keeps indexes valid
     * while entries are removed. Because the entry is moved to _queuePendingConfirm before
     * notifyNewContent, the removeFromQueue call there finds nothing and does not add the entry a
     * second time.
     */
    private void sendPendingContent2Target(ContentEndPoint targetInfo) {
        for (int k = _queuePending.size() - 1; k>=0; k--) {
            ContentEndPoint entry = _queuePending.get(k);
            if (targetInfo.isTheOne(entry.getInstanceCode())) {
                _queuePending.remove(k);
                _queuePendingConfirm.add(entry);
                // Found a pending content
                // HERE File could be missing
                // We could short-circuit the whole process here. If the file is missing, give up!
                notifyNewContent(entry);
            }
        }
        // The second pass drops announced entries whose file no longer exists.
        for (int k = _queuePendingConfirm.size() - 1; k>=0; k--) {
            ContentEndPoint entry = _queuePendingConfirm.get(k);
            File f = new File(entry.getPath());
            if (!f.exists()) {
                // Previously announced content has vanished, no reason to wait for its confirmation anymore.
                _queuePendingConfirm.remove(k);
            }
        }
    }

    /**
     * One pass over every known target, followed by a single count notification.
     */
    private synchronized void sendPendingContent() {
        for (int k = 0; k < _queueTargets.size(); k++) {
            ContentEndPoint target = _queueTargets.get(k);
            sendPendingContent2Target(target);
        }
        notifyPendingContentCount2();
    }

    /**
     * Removes only the first match; addTarget keeps at most one entry per instance code. Content
     * for that target stays queued until it comes back.
     */
    public synchronized void onTargetDown(String hostName, byte[] instanceCode) {
        for (int k = 0; k < _queueTargets.size(); k++) {
            ContentEndPoint entry = _queueTargets.get(k);
            if (entry.isTheOne(instanceCode)) {
                _queueTargets.remove(k);
                break;
            }
        }
    }

    /**
     * True when a target with the same instance code is registered.
     */
    private boolean targetPresent(ContentEndPoint ep) {
        for (int k = 0; k < _queueTargets.size(); k++) {
            ContentEndPoint entry = _queueTargets.get(k);
            if (entry.isTheOne(ep.getInstanceCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole file into memory with one read call and asks MessageFactory.GetTarget for
     * the host, IP and 24-byte instance code. A read error or an unparsable file returns false and
     * nothing is queued. Calling it twice with the same path queues two entries, since there is no
     * duplicate check.
     */
    public synchronized boolean onNewFile(String target) {

        byte[] content;
        File src = new File(target);

        try {
            FileInputStream stream_in = new FileInputStream(src);
            content = new byte[(int)src.length()];
            stream_in.read(content);
            stream_in.close();
        } catch (Exception e) {
            return false;
        }

        int [] transferPosition = new int[1];
        transferPosition[0] = 0;
        StringBuilder hostName = new StringBuilder();
        StringBuilder ipAddress = new StringBuilder();
        byte[] instanceCode = new byte[24];
        boolean ret = MessageFactory.GetTarget(content, hostName, ipAddress, instanceCode);
        if (ret) {
            ContentEndPoint ep = new ContentEndPoint(hostName.toString(), ipAddress.toString(), instanceCode);
            ep.setPath(target);
            _queuePending.add(ep);
            return true;
        }
        return false;
    }

    /**
     * getPendingContent returns null here, so init only empties both queues.
     */
    public void init() {
        _queuePending.clear();
        _queuePendingConfirm.clear();

        File[] files = getPendingContent();
        if (files == null) return;

        for (int k = 0; k < files.length; k++) {
            onNewFile(files[k].getPath());
        }
    }

    /**
     * Finds the first file whose path contains the UUID text, removes the confirm entry with the
     * same path (case ignored) and deletes the file. With no file list nothing happens, and the
     * count is not sent.
     */
    public synchronized void onContentSentConfirmed(UUID id) {
        File[] files = getPendingContent();
        if (files == null) return;

        String s1 = id.toString();
        for (int k = 0; k < files.length; k++) {
            String pathContent = files[k].getPath();
            if (pathContent.indexOf(s1) >= 0) {
                for (int j = 0; j < _queuePendingConfirm.size(); j++) {
                    ContentEndPoint ep = _queuePendingConfirm.get(j);
                    String pathQueueConfirm = ep.getPath();
                    if (pathQueueConfirm.equalsIgnoreCase(pathContent)) {
                        _queuePendingConfirm.remove(j);
                        break;
                    }
                }
                files[k].delete();
                break;
            }
        }
        notifyPendingContentCount2();
    }

    // onContentSentFailed
    public synchronized void onContentNotSent(ContentEndPoint ep ) {
        // Null entries and entries without a path are ignored. The caller's ep object, not the
        // stored one, is queued again. When canTryMore is false, the entry leaves both lists while
        // its file stays on disk. No count notification is sent here.
        if (ep == null) {
            return;
        }
        String path = ep.getPath();
        if (path == null || path.isEmpty()) {
            return;
        }

        File f = new File(path);

        // Look for this failed one in _queuePendingConfirm
        for (int k = 0; k < _queuePendingConfirm.size(); k++) {
            ContentEndPoint lep = _queuePendingConfirm.get(k);
            String pathQueueConfirm = lep.getPath();
            if (pathQueueConfirm.equalsIgnoreCase(path)) {
                // We found it !
                // Remove it from _queuePendingConfirm
                _queuePendingConfirm.remove(k);
                // Decide what we do with it. Retry.
                if (ep.canTryMore()) {
                    _queuePending.add(ep);
                }
                break;
            }
        }
    }

    /**
     * Removes the first _queuePending entry whose path matches, case ignored, and reports whether
     * one was found.
     */
    private boolean removeFromQueue(ContentEndPoint ep) {
        for (int k = 0; k < _queuePending.size(); k++) {
            ContentEndPoint lep = _queuePending.get(k);

            String pathQueue = lep.getPath();
            if (pathQueue.equalsIgnoreCase(ep.getPath())) {
                _queuePending.remove(k);
                // We found it !
                // Remove it from _queuePending
                return true;
            }
        }
        return false;
    }

    /**
     * When the callback accepts the content, the entry is moved to _queuePendingConfirm only if it
     * is still in _queuePending. With no callback set, nothing is announced and true is still
     * returned.
     */
    private boolean notifyNewContent(ContentEndPoint ep) {

        if (_networkNotify == null) return true;
        if (_networkNotify.handleMessage(ChannelMessageType.NewContent, ep)) {
            // Take out _queuePending. No matter what, delete from _queuePending
            // Send to _pendingConfirm.
            boolean successRemoval = removeFromQueue(ep);
            if (successRemoval) {
                _queuePendingConfirm.add(ep);
            }
        }
        return true;
    }

    /**
     * The release wakes run if it is blocked in acquire, so it sees _done and leaves.
     */
    public void quit() {
        _done = true;
        _semaphoreContent.release();
    }

    /**
     * _done is checked both before and after acquire, so a quit during the wait ends the loop
     * without another pass. A RuntimeException from a pass is printed and the loop goes on. On
     * exit one permit is released again.
     */
    public void run() {
        try {
            while (true) {
                if (_done) {
                    break;
                }

                try {
                    _semaphoreContent.acquire();
                } catch (InterruptedException ex) {
                    System.out.println(getName() + " _semaphoreContent.acqure()." + ex.getMessage());
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }

                if (_done) {
                    break;
                }

                try {
                    sendPendingContent();
                } catch (RuntimeException ex) {
                    System.out.println(getName() + " sendPendingContent(). " + ex);
                }
            }
        } catch (Exception ex) {
        } finally {
            _semaphoreContent.release();
            System.out.println(getName() + " done.");
        }
    }

    /**
     * Returns null, which every caller treats as having no content files.
     */
    private File[] getPendingContent() {
        return null;
    }
}
