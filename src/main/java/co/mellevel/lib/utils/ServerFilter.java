package co.mellevel.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts listed here are dropped from the server lists that activation hands out.
 */
public class ServerFilter {
    /**
     * Holds hosts as plain strings; an empty list drops no server.
     */
    public static List<String> invalidServers = new ArrayList<>();
}
