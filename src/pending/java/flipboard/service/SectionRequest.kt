package flipboard.service

/**
 * Extends SectionUserBase rather than UserRequest directly.
 */
class SectionRequest(user: Account, section: Section) : SectionUserBase(user, section)
