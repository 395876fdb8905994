package flipboard.model

class ConfigContentGuide
