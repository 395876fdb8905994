package flipboard.model

/** The brand-safety keys of a page, as the brand-safety service answers for its URL. */
class BrandSafetyKeys
