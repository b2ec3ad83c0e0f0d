package com.example.todoapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances used by the dashboard screen.
object `ComposableSingletons$DashboardScreenKt` {
    /**
     * The first argument is the group key Compose uses for this lambda's group. Keys must stay
     * distinct within this object and unchanged between builds of the same code. A changed key
     * makes Compose treat the content as a new group and drop any state remembered inside it.
     */
    internal var lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(122196498,
            false, `ComposableSingletons$DashboardScreenKt$1`.INSTANCE) as @Composable RowScope.() -> Unit
    /**
     * Passing false creates the lambda untracked. If its block is later replaced, compositions
     * that already invoked it are not invalidated; they pick up the new block only when something
     * else recomposes them.
     */
    internal var lambda_2: @Composable RowScope.() -> Unit = composableLambdaInstance(1336765001,
            false, `ComposableSingletons$DashboardScreenKt$19`.INSTANCE) as @Composable RowScope.() -> Unit
    /**
     * The cast only restates the function type that call sites invoke, with or without a receiver.
     * The object is the same one composableLambdaInstance returned; only its static type differs
     * between the receiver and receiver-less entries.
     */
    internal var lambda_3: @Composable () -> Unit = composableLambdaInstance(818232240,
            false, `ComposableSingletons$DashboardScreenKt$30`.INSTANCE) as @Composable () -> Unit
    /**
     * Each block is a shared INSTANCE, so it captures no per-call values. Every composition that
     * reads one of these properties gets the identical lambda object. Compose can then compare the
     * argument as unchanged and skip the callee when nothing else differs.
     */
    internal var lambda_4: @Composable RowScope.() -> Unit = composableLambdaInstance(457749291,
            false, `ComposableSingletons$DashboardScreenKt$41`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_5: @Composable RowScope.() -> Unit = composableLambdaInstance(1730922670,
            false, `ComposableSingletons$DashboardScreenKt$52`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_6: @Composable RowScope.() -> Unit = composableLambdaInstance(-1661124048,
            false, `ComposableSingletons$DashboardScreenKt$63`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_7: @Composable () -> Unit = composableLambdaInstance(-635453835,
            false, `ComposableSingletons$DashboardScreenKt$74`.INSTANCE) as @Composable () -> Unit
    internal var lambda_8: @Composable RowScope.() -> Unit = composableLambdaInstance(-223436836,
            false, `ComposableSingletons$DashboardScreenKt$85`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_9: @Composable RowScope.() -> Unit = composableLambdaInstance(1997297306,
            false, `ComposableSingletons$DashboardScreenKt$96`.INSTANCE) as @Composable RowScope.() -> Unit
    /**
     * The INSTANCE suffix does not follow the property number: lambda_10 uses $2, lambda_100 uses
     * $3, and lambda_2 uses $19. Find a property's block by the class named in its initializer,
     * not by its index.
     */
    internal var lambda_10: @Composable () -> Unit = composableLambdaInstance(-566664459,
            false, `ComposableSingletons$DashboardScreenKt$2`.INSTANCE) as @Composable () -> Unit
    internal var lambda_11: @Composable RowScope.() -> Unit = composableLambdaInstance(532311394,
            false, `ComposableSingletons$DashboardScreenKt$10`.INSTANCE) as @Composable RowScope.() -> Unit
    /**
     * lambda_12 is the only entry with a ColumnScope receiver, so it fits only a slot typed for
     * ColumnScope content. The RowScope entries likewise fit only RowScope slots, and the
     * receiver-less ones only plain composable slots.
     */
    internal var lambda_12: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-582830863,
            false, `ComposableSingletons$DashboardScreenKt$11`.INSTANCE) as @Composable ColumnScope.() -> Unit
    internal var lambda_13: @Composable () -> Unit = composableLambdaInstance(-735911739,
            false, `ComposableSingletons$DashboardScreenKt$12`.INSTANCE) as @Composable () -> Unit
    internal var lambda_14: @Composable RowScope.() -> Unit = composableLambdaInstance(662026838,
            false, `ComposableSingletons$DashboardScreenKt$13`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_15: @Composable RowScope.() -> Unit = composableLambdaInstance(-285796113,
            false, `ComposableSingletons$DashboardScreenKt$14`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_16: @Composable RowScope.() -> Unit = composableLambdaInstance(51902073,
            false, `ComposableSingletons$DashboardScreenKt$15`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_17: @Composable () -> Unit = composableLambdaInstance(-768833820,
            false, `ComposableSingletons$DashboardScreenKt$16`.INSTANCE) as @Composable () -> Unit
    /**
     * These are var, so reassigning one changes what every later reader in the module gets.
     * Already-composed screens see the new value only when their call site runs again. Because the
     * instances are untracked, the reassignment itself does not schedule that recomposition.
     */
    internal var lambda_18: @Composable () -> Unit = composableLambdaInstance(-417524413,
            false, `ComposableSingletons$DashboardScreenKt$17`.INSTANCE) as @Composable () -> Unit
    internal var lambda_19: @Composable () -> Unit = composableLambdaInstance(-1503423653,
            false, `ComposableSingletons$DashboardScreenKt$18`.INSTANCE) as @Composable () -> Unit
    internal var lambda_20: @Composable () -> Unit = composableLambdaInstance(1097467386,
            false, `ComposableSingletons$DashboardScreenKt$20`.INSTANCE) as @Composable () -> Unit
    internal var lambda_21: @Composable () -> Unit = composableLambdaInstance(-1619131428,
            false, `ComposableSingletons$DashboardScreenKt$21`.INSTANCE) as @Composable () -> Unit
    internal var lambda_22: @Composable () -> Unit = composableLambdaInstance(-1734839203,
            false, `ComposableSingletons$DashboardScreenKt$22`.INSTANCE) as @Composable () -> Unit
    internal var lambda_23: @Composable () -> Unit = composableLambdaInstance(866051836,
            false, `ComposableSingletons$DashboardScreenKt$23`.INSTANCE) as @Composable () -> Unit
    internal var lambda_24: @Composable RowScope.() -> Unit = composableLambdaInstance(-1658796512,
            false, `ComposableSingletons$DashboardScreenKt$24`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_25: @Composable RowScope.() -> Unit = composableLambdaInstance(764498631,
            false, `ComposableSingletons$DashboardScreenKt$25`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_26: @Composable () -> Unit = composableLambdaInstance(-1943242284,
            false, `ComposableSingletons$DashboardScreenKt$26`.INSTANCE) as @Composable () -> Unit
    internal var lambda_27: @Composable () -> Unit = composableLambdaInstance(-2097015339,
            false, `ComposableSingletons$DashboardScreenKt$27`.INSTANCE) as @Composable () -> Unit
    internal var lambda_28: @Composable () -> Unit = composableLambdaInstance(1897478768,
            false, `ComposableSingletons$DashboardScreenKt$28`.INSTANCE) as @Composable () -> Unit
    internal var lambda_29: @Composable () -> Unit = composableLambdaInstance(-1920495719,
            false, `ComposableSingletons$DashboardScreenKt$29`.INSTANCE) as @Composable () -> Unit
    internal var lambda_30: @Composable () -> Unit = composableLambdaInstance(-290128195,
            false, `ComposableSingletons$DashboardScreenKt$31`.INSTANCE) as @Composable () -> Unit
    internal var lambda_31: @Composable RowScope.() -> Unit = composableLambdaInstance(1896824833,
            false, `ComposableSingletons$DashboardScreenKt$32`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_32: @Composable () -> Unit = composableLambdaInstance(763126367,
            false, `ComposableSingletons$DashboardScreenKt$33`.INSTANCE) as @Composable () -> Unit
    internal var lambda_33: @Composable RowScope.() -> Unit = composableLambdaInstance(1816826649,
            false, `ComposableSingletons$DashboardScreenKt$34`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_34: @Composable RowScope.() -> Unit = composableLambdaInstance(-257867877,
            false, `ComposableSingletons$DashboardScreenKt$35`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_35: @Composable RowScope.() -> Unit = composableLambdaInstance(684049062,
            false, `ComposableSingletons$DashboardScreenKt$36`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_36: @Composable RowScope.() -> Unit = composableLambdaInstance(-187641505,
            false, `ComposableSingletons$DashboardScreenKt$37`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_37: @Composable () -> Unit = composableLambdaInstance(-1396472194,
            false, `ComposableSingletons$DashboardScreenKt$38`.INSTANCE) as @Composable () -> Unit
    internal var lambda_38: @Composable RowScope.() -> Unit = composableLambdaInstance(-1531397628,
            false, `ComposableSingletons$DashboardScreenKt$39`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_39: @Composable RowScope.() -> Unit = composableLambdaInstance(-981233982,
            false, `ComposableSingletons$DashboardScreenKt$40`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_40: @Composable RowScope.() -> Unit = composableLambdaInstance(-1782765999,
            false, `ComposableSingletons$DashboardScreenKt$42`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_41: @Composable RowScope.() -> Unit = composableLambdaInstance(-1306190291,
            false, `ComposableSingletons$DashboardScreenKt$43`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_42: @Composable RowScope.() -> Unit = composableLambdaInstance(-1407995377,
            false, `ComposableSingletons$DashboardScreenKt$44`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_43: @Composable () -> Unit = composableLambdaInstance(1497335379,
            false, `ComposableSingletons$DashboardScreenKt$45`.INSTANCE) as @Composable () -> Unit
    internal var lambda_44: @Composable RowScope.() -> Unit = composableLambdaInstance(403820596,
            false, `ComposableSingletons$DashboardScreenKt$46`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_45: @Composable RowScope.() -> Unit = composableLambdaInstance(-38342957,
            false, `ComposableSingletons$DashboardScreenKt$47`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_46: @Composable RowScope.() -> Unit = composableLambdaInstance(-1712778436,
            false, `ComposableSingletons$DashboardScreenKt$48`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_47: @Composable RowScope.() -> Unit = composableLambdaInstance(-1707950657,
            false, `ComposableSingletons$DashboardScreenKt$49`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_48: @Composable () -> Unit = composableLambdaInstance(117443792,
            false, `ComposableSingletons$DashboardScreenKt$50`.INSTANCE) as @Composable () -> Unit
    internal var lambda_49: @Composable RowScope.() -> Unit = composableLambdaInstance(320194777,
            false, `ComposableSingletons$DashboardScreenKt$51`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_50: @Composable RowScope.() -> Unit = composableLambdaInstance(-1995835778,
            false, `ComposableSingletons$DashboardScreenKt$53`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_51: @Composable RowScope.() -> Unit = composableLambdaInstance(1522398339,
            false, `ComposableSingletons$DashboardScreenKt$54`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_52: @Composable RowScope.() -> Unit = composableLambdaInstance(1489494252,
            false, `ComposableSingletons$DashboardScreenKt$55`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_53: @Composable RowScope.() -> Unit = composableLambdaInstance(-1661803360,
            false, `ComposableSingletons$DashboardScreenKt$56`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_54: @Composable RowScope.() -> Unit = composableLambdaInstance(-215222494,
            false, `ComposableSingletons$DashboardScreenKt$57`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_55: @Composable () -> Unit = composableLambdaInstance(-184700441,
            false, `ComposableSingletons$DashboardScreenKt$58`.INSTANCE) as @Composable () -> Unit
    internal var lambda_56: @Composable RowScope.() -> Unit = composableLambdaInstance(1208023398,
            false, `ComposableSingletons$DashboardScreenKt$59`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_57: @Composable RowScope.() -> Unit = composableLambdaInstance(-1403554360,
            false, `ComposableSingletons$DashboardScreenKt$60`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_58: @Composable RowScope.() -> Unit = composableLambdaInstance(1964301943,
            false, `ComposableSingletons$DashboardScreenKt$61`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_59: @Composable RowScope.() -> Unit = composableLambdaInstance(-814624312,
            false, `ComposableSingletons$DashboardScreenKt$62`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_60: @Composable () -> Unit = composableLambdaInstance(-1751369501,
            false, `ComposableSingletons$DashboardScreenKt$64`.INSTANCE) as @Composable () -> Unit
    internal var lambda_61: @Composable () -> Unit = composableLambdaInstance(272130050,
            false, `ComposableSingletons$DashboardScreenKt$65`.INSTANCE) as @Composable () -> Unit
    internal var lambda_62: @Composable () -> Unit = composableLambdaInstance(-922928884,
            false, `ComposableSingletons$DashboardScreenKt$66`.INSTANCE) as @Composable () -> Unit
    internal var lambda_63: @Composable RowScope.() -> Unit = composableLambdaInstance(-1018985555,
            false, `ComposableSingletons$DashboardScreenKt$67`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_64: @Composable () -> Unit = composableLambdaInstance(288620680,
            false, `ComposableSingletons$DashboardScreenKt$68`.INSTANCE) as @Composable () -> Unit
    internal var lambda_65: @Composable RowScope.() -> Unit = composableLambdaInstance(-1907536472,
            false, `ComposableSingletons$DashboardScreenKt$69`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_66: @Composable RowScope.() -> Unit = composableLambdaInstance(1820518791,
            false, `ComposableSingletons$DashboardScreenKt$70`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_67: @Composable RowScope.() -> Unit = composableLambdaInstance(1253606758,
            false, `ComposableSingletons$DashboardScreenKt$71`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_68: @Composable () -> Unit = composableLambdaInstance(810578094,
            false, `ComposableSingletons$DashboardScreenKt$72`.INSTANCE) as @Composable () -> Unit
    internal var lambda_69: @Composable RowScope.() -> Unit = composableLambdaInstance(1991532548,
            false, `ComposableSingletons$DashboardScreenKt$73`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_70: @Composable RowScope.() -> Unit = composableLambdaInstance(937253559,
            false, `ComposableSingletons$DashboardScreenKt$75`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_71: @Composable RowScope.() -> Unit = composableLambdaInstance(34687656,
            false, `ComposableSingletons$DashboardScreenKt$76`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_72: @Composable RowScope.() -> Unit = composableLambdaInstance(347276113,
            false, `ComposableSingletons$DashboardScreenKt$77`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_73: @Composable RowScope.() -> Unit = composableLambdaInstance(1394268506,
            false, `ComposableSingletons$DashboardScreenKt$78`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_74: @Composable () -> Unit = composableLambdaInstance(-569724465,
            false, `ComposableSingletons$DashboardScreenKt$79`.INSTANCE) as @Composable () -> Unit
    internal var lambda_75: @Composable () -> Unit = composableLambdaInstance(1036892937,
            false, `ComposableSingletons$DashboardScreenKt$80`.INSTANCE) as @Composable () -> Unit
    internal var lambda_76: @Composable () -> Unit = composableLambdaInstance(-1671163456,
            false, `ComposableSingletons$DashboardScreenKt$81`.INSTANCE) as @Composable () -> Unit
    internal var lambda_77: @Composable () -> Unit = composableLambdaInstance(736940088,
            false, `ComposableSingletons$DashboardScreenKt$82`.INSTANCE) as @Composable () -> Unit
    internal var lambda_78: @Composable () -> Unit = composableLambdaInstance(1422542990,
            false, `ComposableSingletons$DashboardScreenKt$83`.INSTANCE) as @Composable () -> Unit
    internal var lambda_79: @Composable () -> Unit = composableLambdaInstance(-312418760,
            false, `ComposableSingletons$DashboardScreenKt$84`.INSTANCE) as @Composable () -> Unit
    internal var lambda_80: @Composable () -> Unit = composableLambdaInstance(-106083913,
            false, `ComposableSingletons$DashboardScreenKt$86`.INSTANCE) as @Composable () -> Unit
    internal var lambda_81: @Composable () -> Unit = composableLambdaInstance(2012967062,
            false, `ComposableSingletons$DashboardScreenKt$87`.INSTANCE) as @Composable () -> Unit
    internal var lambda_82: @Composable () -> Unit = composableLambdaInstance(-334269801,
            false, `ComposableSingletons$DashboardScreenKt$88`.INSTANCE) as @Composable () -> Unit
    internal var lambda_83: @Composable RowScope.() -> Unit = composableLambdaInstance(-727966436,
            false, `ComposableSingletons$DashboardScreenKt$89`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_84: @Composable RowScope.() -> Unit = composableLambdaInstance(-1797619195,
            false, `ComposableSingletons$DashboardScreenKt$90`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_85: @Composable () -> Unit = composableLambdaInstance(-1097454632,
            false, `ComposableSingletons$DashboardScreenKt$91`.INSTANCE) as @Composable () -> Unit
    internal var lambda_86: @Composable () -> Unit = composableLambdaInstance(1420015553,
            false, `ComposableSingletons$DashboardScreenKt$92`.INSTANCE) as @Composable () -> Unit
    internal var lambda_87: @Composable () -> Unit = composableLambdaInstance(651222981,
            false, `ComposableSingletons$DashboardScreenKt$93`.INSTANCE) as @Composable () -> Unit
    internal var lambda_88: @Composable () -> Unit = composableLambdaInstance(-801318964,
            false, `ComposableSingletons$DashboardScreenKt$94`.INSTANCE) as @Composable () -> Unit
    internal var lambda_89: @Composable () -> Unit = composableLambdaInstance(1461021134,
            false, `ComposableSingletons$DashboardScreenKt$95`.INSTANCE) as @Composable () -> Unit
    internal var lambda_90: @Composable RowScope.() -> Unit = composableLambdaInstance(-780210404,
            false, `ComposableSingletons$DashboardScreenKt$97`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_91: @Composable RowScope.() -> Unit = composableLambdaInstance(2100807621,
            false, `ComposableSingletons$DashboardScreenKt$98`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_92: @Composable RowScope.() -> Unit = composableLambdaInstance(656672842,
            false, `ComposableSingletons$DashboardScreenKt$99`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_93: @Composable RowScope.() -> Unit = composableLambdaInstance(292892102,
            false, `ComposableSingletons$DashboardScreenKt$100`.INSTANCE) as @Composable RowScope.() -> Unit
    internal var lambda_94: @Composable () -> Unit = composableLambdaInstance(1968181942,
            false, `ComposableSingletons$DashboardScreenKt$101`.INSTANCE) as @Composable () -> Unit
    internal var lambda_95: @Composable () -> Unit = composableLambdaInstance(-1484517051,
            false, `ComposableSingletons$DashboardScreenKt$102`.INSTANCE) as @Composable () -> Unit
    internal var lambda_96: @Composable () -> Unit = composableLambdaInstance(1151619183,
            false, `ComposableSingletons$DashboardScreenKt$103`.INSTANCE) as @Composable () -> Unit
    internal var lambda_97: @Composable () -> Unit = composableLambdaInstance(-1806534098,
            false, `ComposableSingletons$DashboardScreenKt$104`.INSTANCE) as @Composable () -> Unit
    internal var lambda_98: @Composable () -> Unit = composableLambdaInstance(-854702259,
            false, `ComposableSingletons$DashboardScreenKt$105`.INSTANCE) as @Composable () -> Unit
    internal var lambda_99: @Composable () -> Unit = composableLambdaInstance(-1748306981,
            false, `ComposableSingletons$DashboardScreenKt$106`.INSTANCE) as @Composable () -> Unit
    /**
     * lambda_100 to lambda_104 use $3 to $7, and lambda_105 and lambda_106 use $8 and $9. Together
     * with the earlier entries, every suffix from $1 to $106 is used exactly once. A new entry
     * needs a block class whose suffix is not already used here, or two properties will share one
     * block.
     */
    internal var lambda_100: @Composable () -> Unit = composableLambdaInstance(2144762962,
            false, `ComposableSingletons$DashboardScreenKt$3`.INSTANCE) as @Composable () -> Unit
    internal var lambda_101: @Composable () -> Unit = composableLambdaInstance(334393455,
            false, `ComposableSingletons$DashboardScreenKt$4`.INSTANCE) as @Composable () -> Unit
    internal var lambda_102: @Composable () -> Unit = composableLambdaInstance(1929457766,
            false, `ComposableSingletons$DashboardScreenKt$5`.INSTANCE) as @Composable () -> Unit
    internal var lambda_103: @Composable () -> Unit = composableLambdaInstance(-222025369,
            false, `ComposableSingletons$DashboardScreenKt$6`.INSTANCE) as @Composable () -> Unit
    internal var lambda_104: @Composable () -> Unit = composableLambdaInstance(1921458792,
            false, `ComposableSingletons$DashboardScreenKt$7`.INSTANCE) as @Composable () -> Unit
    internal var lambda_105: @Composable RowScope.() -> Unit = composableLambdaInstance(987895805,
            false, `ComposableSingletons$DashboardScreenKt$8`.INSTANCE) as @Composable RowScope.() -> Unit
    /**
     * Initializers run in declaration order on first access to the object, once per class loader.
     * None of them reads another property, so entries can be reordered or removed one at a time.
     * This holds as long as no caller still refers to a removed name.
     */
    internal var lambda_106: @Composable RowScope.() -> Unit = composableLambdaInstance(1300177238,
            false, `ComposableSingletons$DashboardScreenKt$9`.INSTANCE) as @Composable RowScope.() -> Unit
}
