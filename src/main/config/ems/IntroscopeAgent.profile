# Profile of the agent inside the EMS server monitor. The monitor reads its log settings from
# <dir>/IntroscopeAgent.profile (the file name is fixed in the code); pass the same file to the
# agent with -Dcom.dorratra.introscope.agentProfile=<dir>/IntroscopeAgent.profile.

# The manager server the agent reports to: the manager stand-in on this machine (see README).
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001
introscope.agent.reconnectDelayInSeconds=15
introscope.agent.agentName=EMSMonitor

# Log of the monitor: the file (standard output is appended to it too) and the console.
log4j.logger.com.dorratra.soaextension=INFO, logfile, console
log4j.appender.logfile=com.dorratra.org.apache.log4j.RollingFileAppender
log4j.appender.logfile.File=logs/EMSMonitor.log
log4j.appender.logfile.MaxFileSize=2MB
log4j.appender.logfile.MaxBackupIndex=4
log4j.appender.logfile.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.logfile.layout.ConversionPattern=%d{yyyy-MM-dd HH:mm:ss} [%-5p] [%t] %c{1} - %m%n
log4j.appender.console=com.dorratra.org.apache.log4j.ConsoleAppender
log4j.appender.console.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d{HH:mm:ss} [%-5p] %c{1} - %m%n
