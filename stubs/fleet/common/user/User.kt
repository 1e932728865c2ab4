// Stand-in for the editor's platform: the user that owns a search.
package fleet.common.user

import com.jetbrains.rhizomedb.impl.BaseEntity

class UserEntity : BaseEntity()
