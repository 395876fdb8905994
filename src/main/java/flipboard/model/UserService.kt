package flipboard.model

/** One service account of the user ("flipboard" for the app's own account). */
class UserService {
    var service: String = ""
    var userid: String? = null
    var name: String? = null
    var screenname: String? = null
    var email: String? = null
    var profileImage: String? = null
    var description: String? = null
}
