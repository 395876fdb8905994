package flipboard.model.flapresponse

class FavoritesResponse : FlipboardBaseResponse()
