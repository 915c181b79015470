##########
# Agent settings, new release
##########
# Log level
agent.log.level=INFO
agent.name=default
# Added in the new release
agent.log.maxsize=5MB
