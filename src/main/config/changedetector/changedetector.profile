# Sample agent profile with the change detector on.
# Start a JVM with -javaagent:agent/target/agent.jar and point the agent at this file with
# -Dcom.dorratra.introscope.agentProfile=src/main/config/changedetector/changedetector.profile

# The manager server the agent reports to: the manager stand-in on this machine (see README).
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001
introscope.agent.agentName=ChangeDetectorAgent

# Logging: everything at INFO and above to the console.
log4j.rootLogger=INFO, console
log4j.appender.console=com.dorratra.org.apache.log4j.ConsoleAppender
log4j.appender.console.Target=System.err
log4j.appender.console.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d{HH:mm:ss} [%-5p] [%c] %m%n

# Extension jars (a directory, relative to this file): the build puts the change detector's there.
introscope.agent.extensions.directory=../../../../agent/target/ext

# The change detector: on, with its data-source profile (relative to this file; a system
# property of the same name wins, e.g. -Dintroscope.changeDetector.profile=database.xml),
# the ID it reports under, and the directory of its cache.
introscope.changeDetector.enable=true
introscope.changeDetector.profile=files.xml
introscope.changeDetector.agentID=SampleChangeDetector
introscope.changeDetector.rootDir=/tmp/changedetector
# No standalone metric agent runs in this JVM to feed properties to the change detector.
introscope.changeDetector.enableEPA=false
