package elnovia

import elnovia.impl.ElnoviaState

abstract class ElnoviaContext(val elnoviaState: ElnoviaState?): ReadScope
