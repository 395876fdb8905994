package flipboard.model.flapresponse

class AddFavoritesResponse : FlipboardBaseResponse()
