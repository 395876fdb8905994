package flipboard.model

class UserInfo
