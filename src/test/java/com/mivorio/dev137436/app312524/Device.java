package com.mivorio.dev137436.app312524;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric, for the tests and the start example: runs the services
 * that the app starts (one instance per class, as Android does), hands bound services their binder,
 * tells ShadowMediaPlayer each data source's duration, and answers HTTP on 127.0.0.1. The JVM's
 * proxy setting points the sample addresses (example.com) at that server.
 */
public final class Device {
    public static final int DURATION_MS = 60000;

    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final Map<String, Object[]> responses = new HashMap<>();
    private static HttpServer server;
    private static int startId;

    private Device() {
    }

    /** Call first in each test: a fresh process (statics from an earlier test are gone), bound services get binders. */
    public static void boot() {
        running.clear();
        lastStartIds.clear();
        bound.clear();
        responses.clear();
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "cacheMaps");
        reset(AudioService.class, "instance");
        reset(Podcast7025_PlaylistManager.class, "currentPlaylist");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        bindable(AudioService.class, "com.mivorio.dev137436.app312524.audio.action.START",
                "com.mivorio.dev137436.app312524.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev137436.app312524.AudioCache.action.START");
    }

    private static void reset(Class<?> cls, String staticField) {
        try {
            Field field = cls.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bindable(Class<? extends Service> cls, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, cls);
        bound.add(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service(cls).onBind(intent));
        }
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /** Runs queued main-thread work and started services until nothing more happens. */
    public static void settle() {
        waitFor(() -> false, 300);
    }

    /** Runs the device until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        if (!waitFor(condition, 10000)) {
            throw new AssertionError("the device did not reach the expected state");
        }
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(cls);
            clearStop(service);
            lastStartIds.put(cls, ++startId);
            service.onStartCommand(intent, 0, startId);
            destroyStopped();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys the started (not bound) services that stopped themselves for their last start, as Android does;
     * also run right after each start command, so work queued by the start that stopped a service goes with it.
     */
    private static synchronized void destroyStopped() {
        for (Iterator<Map.Entry<Class<?>, Service>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, Service> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue());
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                entry.getValue().onDestroy();
                it.remove();
            }
        }
    }

    private static void clearStop(Service service) {
        try {
            Field selfStopped = ShadowService.class.getDeclaredField("selfStopped");
            Field id = ShadowService.class.getDeclaredField("stopSelfId");
            selfStopped.setAccessible(true);
            id.setAccessible(true);
            selfStopped.set(shadowOf(service), false);
            id.set(shadowOf(service), 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the body at the path, on 127.0.0.1 and, through the proxy setting, on any http host. */
    public static synchronized String serve(String path, int status, String contentType, byte[] body) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                Object[] response;
                synchronized (Device.class) {
                    response = responses.get(exchange.getRequestURI().getPath());
                }
                if (response == null) {
                    response = new Object[] {404, "text/plain", "not found".getBytes()};
                }
                byte[] bytes = (byte[]) response[2];
                exchange.getResponseHeaders().set("Content-Type", (String) response[1]);
                exchange.sendResponseHeaders((Integer) response[0], bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        responses.put(path, new Object[] {status, contentType, body});
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
