/*
 * Concrete subclass whose only job is running the Command constructor, giving a configured client.
 */
package com.melvimex.ggwin.net.Command;

public class EmptyCommand extends Command {

    public EmptyCommand() {
    }
}
