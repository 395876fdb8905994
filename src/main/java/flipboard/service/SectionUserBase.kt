/*
 * Extends UserRequest with a Section, which is exposed read-only through getSection.
 */
package flipboard.service

open class SectionUserBase(user: User, private val section: Section) : UserRequest(user) {
    fun getSection(): Section {
        return section
    }
}
