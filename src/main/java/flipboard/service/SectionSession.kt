/*
 * Ties a User and a Section together through SectionUserBase, adding no members.
 */
package flipboard.service

class SectionSession(user: User, section: Section) : SectionUserBase(user, section)
