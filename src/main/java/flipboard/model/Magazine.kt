package flipboard.model

class Magazine
