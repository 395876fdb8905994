/*
 * Request that pairs a user with a section.
 */
package flipboard.service

class SectionRequest(user: User, section: Section) : SectionUserBase(user, section)
