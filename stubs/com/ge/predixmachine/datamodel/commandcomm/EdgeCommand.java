// Stand-in for the platform's API.
package com.ge.predixmachine.datamodel.commandcomm;

/** A command and the type of handler that runs it. */
public class EdgeCommand {
    private String command;
    private String commandHandlerType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCommand() {
        return command;
    }

    public String getCommandHandlerType() {
        return commandHandlerType;
    }

    /** Builds an EdgeCommand. */
    public static class Builder {
        private final EdgeCommand built = new EdgeCommand();

        public Builder setCommand(String command) {
            built.command = command;
            return this;
        }

        public Builder setCommandHandlerType(String commandHandlerType) {
            built.commandHandlerType = commandHandlerType;
            return this;
        }

        public EdgeCommand build() {
            return built;
        }
    }
}
