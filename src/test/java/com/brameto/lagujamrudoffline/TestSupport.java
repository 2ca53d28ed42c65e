package com.brameto.lagujamrudoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Collects local broadcasts, hands started services on as Android does, and waits for work on other threads. */
class TestSupport {
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final List<Intent> started = new ArrayList<>();

    TestSupport(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Hands the first start request for this service on to a new instance of it, as Android does. */
    <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(intent);
            }
            for (Intent intent : started) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return started.remove(intent);
                }
            }
            return false;
        });
        return Robolectric.buildService(type, found[0]).create().startCommand(0, 1);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Frames are due on the looper's clock, so it moves on a frame's time each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next broadcast with this action, removed from the list. */
    Intent next(String action) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }
}
