/*
 * Example command that carries no data of its own.
 */
package org.galvirio.sal.example;

import org.galvirio.sal.SALCommand;

public class DemoStopCommand extends SALCommand {
}
