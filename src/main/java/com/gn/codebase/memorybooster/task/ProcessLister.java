/*
 * Lists app processes by running the ps command and maps each package name to a pid, leaving out a
 * fixed list of package names. getProcessPids clears and refills one static map and returns that
 * same map, so a caller's result changes on the next call.
 */
package com.gn.codebase.memorybooster.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProcessLister {
	public static List<String> whitelist = Arrays.asList(
        "com.android.systemui",
        "android.process.acore",
        "com.sec.android.app.launcher",
        "com.sec.android.soagent",
        "com.sec.android.provider.badge",
        "com.sec.android.cloadagent",
        "com.sonyericsson.home",
        "com.cyanogenmod.trebuchet",
        "com.android.launcher",
        "com.google.android.googlequicksearchbox",
        "com.google.android.gms",
        "com.google.android.launcher",
        "com.google.android.apps.gcs",
        "com.google.android.dialer",
        "com.google.android.apps.messaging",
        "com.s.launcher",
        "com.lge.launcher2",
        "com.lge.launcher2.theme.lptheme"
	);
	
	private static HashMap<String, Integer>	processPids = new HashMap<String, Integer>();
	private static HashMap<String, Set<Integer>> pidSets = new HashMap<String, Set<Integer>>();

    public static HashMap<String, Integer> getProcessPids() {
		processPids.clear();

        try {
            java.lang.Process p = Runtime.getRuntime().exec("ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;

            while ((line = in.readLine()) != null) {
                // Owners starting with u0_ are apps of the primary user; all other lines,
                // including the header, are ignored.
                if (line.startsWith("u0_")) {
                    String[] parts = line.split("[ ]+");
                    // The name is the last column; requiring a dot and no slash keeps
                    // package-style names and drops path-style ones.
                    String processName = parts[parts.length - 1];
                    if (processName.contains(".") && !processName.contains("/")) {
						if (processName.contains(":")) {
							// Sub-process names fold into their package, e.g.
							// com.example.app:remote becomes com.example.app; a later line for the
							// same package overwrites the pid.
							processName = processName.split(":")[0];
						}

						if (whitelist.contains(processName))
                            continue;

						// The pid is the second column; a non-numeric value there throws
						// NumberFormatException, which is not caught here.
						int pid = Integer.parseInt(parts[1]);

						processPids.put(processName, pid);
                    }
                }
            }

            in.close();
            p.waitFor();
        }
        catch (IOException e) {
            // Read and wait failures are rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

		return processPids;
    }
}
