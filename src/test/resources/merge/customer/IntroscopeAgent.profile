##########
# Agent settings
##########
# Log level
agent.log.level=DEBUG
agent.name=shop
