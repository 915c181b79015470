# Web server monitor profile: logging settings.
# Read as ./config/WebServerAgent.profile from the install directory by the web server monitor
# and by the agent config tool. The log4j classes are the relocated ones under com.dorratra.

log4j.logger.WebServerMonitor=INFO, logfile
log4j.logger.UpdateMonitorConfig=INFO, logfile
log4j.logger.AgentConfig=INFO, logfile

# The programs always use the rolling file appender for "logfile". A path starting with ".."
# is taken relative to the install directory ("../logs" gives <install>/logs).
log4j.appender.logfile=com.dorratra.org.apache.log4j.RollingFileAppender
log4j.appender.logfile.File=../logs/WebServerAgent.log
log4j.appender.logfile.MaxFileSize=2MB
log4j.appender.logfile.MaxBackupIndex=4
log4j.appender.logfile.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.logfile.layout.ConversionPattern=%d{ISO8601} [%-5p] [%c] %m%n

# The in-process agent of the web server monitor reads this file too when the monitor is started
# with -Dcom.dorratra.introscope.agentProfile=config/WebServerAgent.profile: the manager server it
# reports to (the manager stand-in on this machine, see README) and the name it asks for.
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001
introscope.agent.agentName=WebServerMonitor
