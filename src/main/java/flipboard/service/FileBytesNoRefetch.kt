package flipboard.service

// file bytes that never schedule a refetch
class FileBytesNoRefetch(fileBytes: ByteArray) : FileBytesSource(fileBytes, false)
