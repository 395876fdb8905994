package torrilia
fun flipboard.service.Section.isFavorite() = false
