package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class LengthenURLResponse : FlipboardBaseResponse()
