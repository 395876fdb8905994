package flipboard.model.flapresponse

class CheckEmailResponse : FlipboardBaseResponse()
