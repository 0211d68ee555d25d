/*
 * Pairs an Exchange with the listener adapter that receives its events and records its creation
 * time, which serves as the ready time for the Delayed contract.
 */
package com.obnoria.service.exchange;

import com.obnoria.erp.extensions.exchange.Exchange;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Task for performing an exchange
 */
public class ExchangeTask implements Delayed {

    private final Exchange exchange;
    private final long timeReady;
    protected ExchangeListenerAdapter listenerAdapter;

    public ExchangeTask(Exchange exchange, ExchangeListenerAdapter listenerAdapter) {
        this.exchange = exchange;
        this.timeReady = System.currentTimeMillis();
        this.listenerAdapter = listenerAdapter;
    }

    public Exchange getExchange() {
        return exchange;
    }

    @Override
    public long getDelay(TimeUnit timeUnit) {
        // Positive only for a ready time in the future; since timeReady is set at construction,
        // the result grows more negative as the task ages.
        return timeUnit.convert(timeReady - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed delayed) {
        long myDelay;
        long yourDelay;
        // Two ExchangeTasks compare by ready time, so the one created earlier sorts first: created
        // at 1000 and 1500 gives diff -500, result -1.
        if (delayed instanceof ExchangeTask) {
            myDelay = timeReady;
            yourDelay = ((ExchangeTask) delayed).timeReady;
        } else {
            myDelay = getDelay(TimeUnit.MILLISECONDS);
            yourDelay = delayed.getDelay(TimeUnit.MILLISECONDS);
        }
        // Returning only the sign, instead of casting diff to int, keeps large long differences
        // from wrapping.
        long diff = myDelay - yourDelay;
        if (diff == 0) {
            return 0;
        } else if (diff < 0) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        // The delay shown is in milliseconds and normally negative, giving how long ago the task
        // was created.
        return "id=" + System.identityHashCode(this) + ", exchange=" + exchange.getName() + ", delay=" + getDelay(TimeUnit.MILLISECONDS);
    }
}
