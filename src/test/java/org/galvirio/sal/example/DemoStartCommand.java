/*
 * Example command carrying a configuration name, which the receiving CSC reads back through
 * getConfiguration.
 */
package org.galvirio.sal.example;

import org.galvirio.sal.SALCommand;

public class DemoStartCommand extends SALCommand {

    private final String configuration;

    public DemoStartCommand(String configuration) {
        this.configuration = configuration;
    }

    public String getConfiguration() {
        return configuration;
    }
}
