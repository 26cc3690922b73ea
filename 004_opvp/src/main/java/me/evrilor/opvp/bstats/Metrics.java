/*
 * Sends anonymous server and plugin usage data to the bStats service from a private daemon thread.
 * The constructor reads or creates bStats/config.yml beside the plugin's data folder, which holds
 * a persistent server UUID plus opt-out and logging switches, and it starts the schedule only when
 * enabled. Each run builds a JSON payload by hand, gzips it and POSTs it. Charts registered
 * through addCustomChart add entries to the payload's service object. shutdown stops the thread
 * and drops any pending runs.
 */
package me.evrilor.opvp.bstats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A lightweight bStats client for Bukkit/Paper plugins.
 */
public final class Metrics {

    private static final String SERVICE_URL = "https://bStats.org/api/v2/data/bukkit";
    private static final String METRICS_VERSION = "3.2.1";

    private final Plugin plugin;
    private final int serviceId;
    private final String serverUuid;
    private final boolean logErrors;
    private final boolean logSentData;
    private final boolean logResponse;
    private final boolean enabled;
    /**
     * A concurrent set because charts may be added from other threads while the metrics thread
     * iterates it in buildPayload.
     */
    private final Set<CustomChart> charts = ConcurrentHashMap.newKeySet();
    private final ScheduledThreadPoolExecutor scheduler;

    public Metrics(Plugin plugin, int serviceId) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.serviceId = serviceId;

        // The parent of the data folder is shared by all plugins, so every plugin using this class
        // reads the same config and server UUID.
        File bStatsFolder = new File(plugin.getDataFolder().getParentFile(), "bStats");
        File configFile = new File(bStatsFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // Defaults are added and saved only when the file has no serverUuid, so an existing setup
        // is left as it is. A failed save is ignored.
        if (!config.isSet("serverUuid")) {
            config.addDefault("enabled", true);
            config.addDefault("serverUuid", UUID.randomUUID().toString());
            config.addDefault("logFailedRequests", false);
            config.addDefault("logSentData", false);
            config.addDefault("logResponseStatusText", false);
            config.options().header("bStats (https://bStats.org) collects basic anonymous usage information.\n"
                    + "Set enabled to false to opt out.").copyDefaults(true);
            try {
                config.save(configFile);
            } catch (IOException ignored) {
            }
        }

        this.enabled = config.getBoolean("enabled", true);
        this.serverUuid = config.getString("serverUuid", UUID.randomUUID().toString());
        this.logErrors = config.getBoolean("logFailedRequests", false);
        this.logSentData = config.getBoolean("logSentData", false);
        this.logResponse = config.getBoolean("logResponseStatusText", false);

        // A single daemon thread, so pending metrics work never keeps the JVM running.
        this.scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "bStats-Metrics");
            thread.setDaemon(true);
            return thread;
        });
        // With this policy, shutdown discards delayed and periodic runs that have not started yet.
        this.scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        if (enabled) {
            startSubmitting();
        }
    }

    public void addCustomChart(CustomChart chart) {
        charts.add(Objects.requireNonNull(chart));
    }

    public void shutdown() {
        scheduler.shutdown();
    }

    private void startSubmitting() {
        // Each run stops the executor once the plugin is disabled. Otherwise it queues a
        // main-thread task whose only job is to hand submitData back to the metrics thread, so a
        // submission starts only after the server's main thread next runs tasks. If that
        // scheduling throws, the data is submitted straight away.
        Runnable initialSubmit = () -> {
            if (!plugin.isEnabled()) {
                scheduler.shutdown();
                return;
            }
            try {
                Bukkit.getScheduler().runTask(plugin, () -> scheduler.execute(this::submitData));
            } catch (Throwable ignored) {
                scheduler.execute(this::submitData);
            }
        };

        // The first run comes after 3 to 5 whole minutes, because nextLong(3) yields 0, 1 or 2.
        long delay = 1000L * 60L * (3L + ThreadLocalRandom.current().nextLong(3L));
        long interval = 1000L * 60L * ThreadLocalRandom.current().nextLong(30L);
        scheduler.schedule(initialSubmit, delay, TimeUnit.MILLISECONDS);
        // The same runnable then repeats every 30 minutes, starting at delay plus a random 0 to 29
        // minutes. For example, a delay of 4 and an interval of 10 give runs at 4, 14, 44 and 74
        // minutes, and so on.
        scheduler.scheduleAtFixedRate(initialSubmit, delay + interval, 1000L * 60L * 30L, TimeUnit.MILLISECONDS);
    }

    /**
     * Any failure, from building the payload to the HTTP exchange, is caught and logged only when
     * logFailedRequests is set. A failed submission simply waits for the next scheduled run.
     */
    private void submitData() {
        try {
            String data = buildPayload();
            if (logSentData) {
                plugin.getLogger().info("Sent bStats metrics data: " + data);
            }
            byte[] compressed = gzip(data);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVICE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Metrics-Service/1");
            // The body length is fixed to the gzip size, so the request is sent without chunking.
            connection.setFixedLengthStreamingMode(compressed.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(compressed);
            }
            // Opening the input stream completes the request, and an error status makes it throw
            // into the catch below. The response body is read to the end and discarded.
            try (InputStream ignored = connection.getInputStream()) {
                if (logResponse) {
                    plugin.getLogger().info("bStats response status: " + connection.getResponseCode());
                }
                while (ignored.read() != -1) {
                }
            }
        } catch (Throwable throwable) {
            if (logErrors) {
                plugin.getLogger().log(Level.WARNING, "Could not submit bStats metrics data", throwable);
            }
        }
    }

    /**
     * Builds the JSON by string concatenation, using quote for text values. A chart whose json()
     * throws or returns null is skipped. The first flag puts commas only between charts that were
     * actually written, so skipped charts leave no empty slots.
     */
    private String buildPayload() {
        StringBuilder service = new StringBuilder();
        service.append('{');
        service.append("\"pluginVersion\":").append(quote(plugin.getDescription().getVersion()));
        service.append(",\"id\":").append(serviceId);
        service.append(",\"customCharts\":[");
        boolean first = true;
        for (CustomChart chart : charts) {
            String data;
            try {
                data = chart.json();
            } catch (Throwable ignored) {
                continue;
            }
            if (data == null) {
                continue;
            }
            if (!first) {
                service.append(',');
            }
            first = false;
            service.append(data);
        }
        service.append("]}");

        return "{\"playerAmount\":" + Bukkit.getOnlinePlayers().size()
                + ",\"onlineMode\":" + (Bukkit.getOnlineMode() ? 1 : 0)
                + ",\"bukkitVersion\":" + quote(Bukkit.getVersion())
                + ",\"bukkitName\":" + quote(Bukkit.getName())
                + ",\"javaVersion\":" + quote(System.getProperty("java.version"))
                + ",\"osName\":" + quote(System.getProperty("os.name"))
                + ",\"osArch\":" + quote(System.getProperty("os.arch"))
                + ",\"osVersion\":" + quote(System.getProperty("os.version"))
                + ",\"coreCount\":" + Runtime.getRuntime().availableProcessors()
                + ",\"service\":" + service
                + ",\"serverUUID\":" + quote(serverUuid)
                + ",\"metricsVersion\":" + quote(METRICS_VERSION)
                + "}";
    }

    private static byte[] gzip(String data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The stream must be closed before the buffer is read, here by try-with-resources, because
        // closing writes the gzip trailer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return output.toByteArray();
    }

    /**
     * Returns a JSON string literal, or the bare literal null for a null value. Backslash, quote,
     * newline, carriage return and tab get short escapes. Any other character below 0x20 becomes a
     * backslash-u escape with four hex digits, so code 1 becomes u0001 after the backslash.
     */
    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '\\' -> builder.append("\\\\");
                case '"' -> builder.append("\\\"");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                }
            }
        }
        builder.append('"');
        return builder.toString();
    }

    /**
     * Base class for charts: a subclass supplies data() as a JSON fragment or null, and json()
     * wraps the fragment with the quoted chart id. data() is package-private, so only classes in
     * this package can implement it.
     */
    public abstract static class CustomChart {
        private final String id;

        protected CustomChart(String id) {
            this.id = Objects.requireNonNull(id);
        }

        abstract String data() throws Exception;

        final String json() throws Exception {
            String data = data();
            if (data == null) {
                return null;
            }
            return "{\"chartId\":" + quote(id) + ",\"data\":" + data + "}";
        }
    }

    /**
     * A single-value pie chart. A null or empty value from the callable leaves the chart out of
     * that submission, and an exception from the callable makes buildPayload skip the chart.
     */
    public static final class SimplePie extends CustomChart {
        private final Callable<String> callable;

        public SimplePie(String id, Callable<String> callable) {
            super(id);
            this.callable = Objects.requireNonNull(callable);
        }

        @Override
        String data() throws Exception {
            String value = callable.call();
            if (value == null || value.isEmpty()) {
                return null;
            }
            return "{\"value\":" + quote(value) + "}";
        }
    }
}
