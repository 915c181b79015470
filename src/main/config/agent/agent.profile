# Sample agent profile.
# Start a JVM with -javaagent:agent/target/agent.jar and point the agent at this file with
# -Dcom.dorratra.introscope.agentProfile=src/main/config/agent/agent.profile

# The manager server the agent reports to: the manager stand-in on this machine (see README).
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001

# Seconds to wait before connecting again after the connection is lost.
introscope.agent.reconnectDelayInSeconds=15

# The name the agent asks the manager for.
introscope.agent.agentName=SampleAgent

# Logging: everything at INFO and above to the console.
log4j.rootLogger=INFO, console
log4j.appender.console=com.dorratra.org.apache.log4j.ConsoleAppender
log4j.appender.console.Target=System.err
log4j.appender.console.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d{HH:mm:ss} [%-5p] [%c] %m%n

# Extension jars (a directory, relative to this file): the build puts the probe builder's there.
introscope.agent.extensions.directory=../../../../agent/target/ext

# Probe builder directives files (comma separated, relative to this file): which methods get which tracers.
introscope.agent.probebuilder.directives=sample.pbd
