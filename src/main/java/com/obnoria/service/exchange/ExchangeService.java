/*
 * Android service that runs ERP exchanges on one background thread. Clients bind, get the instance
 * from the binder, set the settings, user agent and connection type, then call addTask; each task
 * becomes an ExchangeThread whose events go to the task's listener adapter. Scheduled futures are
 * kept in a list guarded by syncFutures so onDestroy can cancel them before stopping the executor.
 */
package com.obnoria.service.exchange;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obnoria.erp.extensions.exchange.ConnectionType;
import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.settings.exchange.ExchangeSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchange service, transferring data to the ERP system
 * Specify settings to run exchange
 * Example:
 * <p/>
 * Intent exchangeIntent = new Intent(this, ExchangeService.class);
 * startService(exchangeIntent);
 * <p/>
 * service.setSettings(settings);
 * service.setUserAgent(userAgent);
 * service.setConnectionType(connectionType);
 * service.addTask(new ExchangeTask(exchange, listenerAdapter));
 */
public class ExchangeService extends Service {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeService.class);
    /**
     * A single worker thread, so exchanges never overlap; a later task waits until the earlier one
     * returns.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and written only while holding syncFutures, so the cancel loop in onDestroy and the
     * pruning in addFuture cannot interleave.
     */
    private final List<Future> futures = new ArrayList<>();
    private final Object syncFutures = new Object();
    private final ExchangeServiceBinder binder = new ExchangeServiceBinder();
    private ExchangeSettings settings;
    private String userAgent;
    private ConnectionType connectionType;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Not sticky: if the system kills the process, the service is not recreated, and exchanges
        // still queued in memory are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels with interruption first; shutdownNow then also drops queued work and interrupts
        // the running thread.
        synchronized (syncFutures) {
            for (Future f : futures) {
                f.cancel(true);
            }
        }
        executorService.shutdownNow();
        super.onDestroy();
    }

    public void setSettings(ExchangeSettings settings) {
        this.settings = settings;
    }

    public void setUserAgent(String ua) {
        userAgent = ua;
    }

    public void setConnectionType(ConnectionType type) {
        connectionType = type;
    }

    /**
     * Throws IllegalStateException while settings, user agent or connection type is null; values
     * are handed to the thread at scheduling, so later setter calls affect only tasks added
     * afterwards.
     */
    public void addTask(final ExchangeTask task) {
        checkSets();
        addFuture(schedule(task));
    }

    protected Future schedule(final ExchangeTask task) {
        // setup ExchangeThread for the task
        ExchangeThread et = new ExchangeThread(getApplicationContext());
        et.setExchangeData(settings, task.getExchange(), userAgent, connectionType);
        // forward thread events to the task's listener adapter
        et.setListener(new ExchangeThread.Listener() {
            @Override
            public void onExchangeDone(ExchangeLog exchangeLog, boolean withError) {
                task.listenerAdapter.onExchangeDone(exchangeLog, withError);
            }

            @Override
            public void onConnecting(String url) {
                task.listenerAdapter.onConnecting(url);
            }

            @Override
            public void onInstallingFiles() {
                task.listenerAdapter.onInstallingFiles();
            }
        });

        et.setPrepareListener(task.listenerAdapter);
        et.setTransferListener(task.listenerAdapter);
        et.setInstallListener(task.listenerAdapter);
        et.setActionsListener(task.listenerAdapter);
        LOGGER.info("Scheduling task {} in {}s", task, task.getDelay(TimeUnit.SECONDS));
        // ExchangeTask's delay is its creation time minus now, so it is zero or negative and the
        // thread starts as soon as the worker is free; a task made 2500 ms ago gives -2500 ms,
        // converted to -2 s.
        return executorService.schedule(et, task.getDelay(TimeUnit.SECONDS), TimeUnit.SECONDS);
    }

    private void addFuture(Future f) {
        synchronized (syncFutures) {
            // Finished or cancelled futures are removed before adding, so the list does not grow
            // with every task.
            for (Iterator<Future> i = futures.iterator(); i.hasNext(); ) {
                Future fi = i.next();
                if (fi.isCancelled() || fi.isDone()) {
                    i.remove();
                }
            }
            futures.add(f);
        }
    }

    private void checkSets() {
        if (this.settings == null) {
            throw new IllegalStateException("ClientServerSettings are not set. Did you forget call setSettings?");
        }
        if (this.userAgent == null) {
            throw new IllegalStateException("User agent is not set. Did you forget call setUserAgent?");
        }
        if (this.connectionType == null) {
            throw new IllegalStateException("Connection type is not set. Did you forget call setConnectionType?");
        }
    }

    public class ExchangeServiceBinder extends Binder {
        public ExchangeService getService() {
            return ExchangeService.this;
        }
    }

}
