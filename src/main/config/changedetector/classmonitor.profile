# Sample agent profile for the class monitor: as changedetector.profile, with the extension
# directory whose change detector registers the class monitor's transformer at the agent's start.
# -Dcom.dorratra.introscope.agentProfile=src/main/config/changedetector/classmonitor.profile

introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001
introscope.agent.agentName=ChangeDetectorAgent

log4j.rootLogger=INFO, console
log4j.appender.console=com.dorratra.org.apache.log4j.ConsoleAppender
log4j.appender.console.Target=System.err
log4j.appender.console.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d{HH:mm:ss} [%-5p] [%c] %m%n

introscope.agent.extensions.directory=../../../../agent/target/ext-classmonitor

introscope.changeDetector.enable=true
introscope.changeDetector.profile=classes.xml
introscope.changeDetector.agentID=SampleChangeDetector
introscope.changeDetector.rootDir=/tmp/changedetector
introscope.changeDetector.enableEPA=false
