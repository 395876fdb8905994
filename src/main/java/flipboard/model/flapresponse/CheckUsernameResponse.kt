package flipboard.model.flapresponse

class CheckUsernameResponse : FlipboardBaseResponse()
