# Profile of ProbeBuilderTransformerTest: the directives file beside it, no manager to reach.
introscope.agent.probebuilder.directives=test.pbd
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=1
