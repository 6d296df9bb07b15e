/*
 * Holds built-in primary-school unit outlines as read-only maps from grade number to an ordered
 * list of unit titles, and maps a school week onto one of those units. unitsOf picks a map by
 * subject and term, and for 上册 math also by textbook version, then returns that grade's list or an
 * empty one. unitIndexForWeek turns a unit count and a week number into a 1-based position. The
 * two functions share no state, so pairing them means passing the size of a unitsOf result as
 * unitCount and subtracting one from the returned index before reading the list.
 */
package com.melbetix.kidsguard.data

/**
 * 内置年级单元大纲：按科目、年级、学期（上册/下册）与教材版本查询，版本为空时按人教版处理。
 */
object TextbookUnits {

    private const val KEY_MATH_LOCAL = true

    /**
     * Grade keys run 1 to 6 for 语文 and 数学 but only 3 to 6 for 英语, so unitsOf("英语", 2, "上册")
     * returns an empty list.
     */
    fun unitsOf(subject: String, grade: Int, term: String, version: String = "人教版"): List<String> {
        // Only the exact string 上册 selects the upper-term tables; 下册, an empty term or any other
        // spelling all fall through to the 下册 tables.
        val isUp = term == "上册"
        // A blank or whitespace-only version is treated as 人教版, which matches none of the
        // substring checks below and so reaches the else branch, MATH_UP.
        val v = version.ifBlank { "人教版" }
        // Subjects match by substring, and the first branch that matches wins; 英语 also contains 语,
        // so the 语文 branch leaves it out. An unknown subject, or a grade missing from the chosen
        // map, yields an empty list, never null.
        return (if (subject.contains("数")) {
            // 根据版本选择数学课表
            val table = when {
                // Version checks are substring tests taken in this order, so a version string
                // naming two publishers resolves to the earlier one: one containing both 苏教 and 北京
                // picks MATH_SUJIAO_UP.
                v.contains("苏教") -> MATH_SUJIAO_UP
                v.contains("北师大") -> MATH_BEISHIDA_UP
                v.contains("西师大") -> MATH_XISHIDA_UP
                v.contains("青岛") -> MATH_QINGDAO_UP
                v.contains("冀教") -> MATH_JIJIAO_UP
                // 北师大 does not contain 北京, so a 北师大 version is caught at the earlier test and
                // never reaches this one.
                v.contains("北京") -> MATH_BEIJING_UP
                v.contains("沪教") -> MATH_HUJIAO_UP
                else -> MATH_UP
            }
            // The version-chosen table feeds only the 上册 lookup; every 下册 math request reads
            // MATH_DOWN whatever the version.
            if (isUp) table[grade] else MATH_DOWN[grade]
        } else if (subject.contains("语") && !subject.contains("英")) {
            // Grade 1 上册 has 14 entries while the 下册 grades all have 20, and some titles repeat
            // within a grade (古诗三首 appears twice in grade 3 上册), so a title alone does not pin
            // down a position.
            if (isUp) CHINESE_UP[grade] else CHINESE_DOWN[grade]
        } else if (subject.contains("英")) {
            // Every 英语 grade has exactly six units, in both terms.
            if (isUp) ENGLISH_UP[grade] else ENGLISH_DOWN[grade]
        } else null) ?: emptyList()
    }

    // 无版本参数时默认人教版
    fun unitsOf(subject: String, grade: Int, term: String): List<String> = unitsOf(subject, grade, term, "人教版")

    /**
     * 前三周固定为第一单元，其后第三周到第二十周均匀分到各单元。
     */
    fun unitIndexForWeek(unitCount: Int, week: Int): Int {
        // The result is 1 even for a zero count, so a caller must check for an empty list before
        // using the result minus one as an index.
        if (unitCount <= 0) return 1
        // Weeks below 1 or above 20 are clamped, so week 0 behaves as week 1 and week 25 as week
        // 20.
        val w = week.coerceIn(1, 20)
        // Weeks 1 to 3 are pinned to the first unit, however many units exist.
        if (w <= 3) return 1
        // t is the share of the 17 weeks after week 3 that have elapsed: week 4 gives 1/17 and
        // week 20 gives exactly 1.0.
        val t = (w - 3).toDouble() / 17.0
        // Flooring t × unitCount splits weeks 4–20 into nearly equal runs; with 8 units, week 10
        // gives 7/17 × 8 ≈ 3.29, which floors to 3, plus 1 gives unit 4, while week 4 gives 0.47
        // and stays on unit 1.
        val idx = (t * unitCount).toInt() + 1
        // Only at t = 1.0, week 20, does the product reach unitCount, giving unitCount + 1; the
        // clamp folds that back to the last unit, so 8 units at week 20 gives 9 and then 8.
        return idx.coerceIn(1, unitCount)
    }

    // ── 语文 ──

    private val CHINESE_UP = mapOf(
        1 to listOf("我上学了", "识字（一）", "汉语拼音（一）", "汉语拼音（二）", "汉语拼音（三）",
            "课文（一）", "课文（二）", "课文（三）", "识字（二）", "课文（四）", "课文（五）",
            "课文（六）", "课文（七）", "课文（八）"),
        2 to listOf("小蝌蚪找妈妈", "我是什么", "植物妈妈有办法", "场景歌", "树之歌", "拍手歌",
            "田家四季歌", "曹冲称象", "玲玲的画", "一封信", "妈妈睡了", "坐井观天", "寒号鸟", "我要的是葫芦", "大禹治水", "朱德的扁担", "难忘的泼水节", "古诗二首", "雾在哪里", "雪孩子"),
        3 to listOf("大青树下的小学", "花的学校", "不懂就要问", "古诗三首", "铺满金色巴掌的水泥道", "秋天的雨", "听听，秋的声音", "去年的树", "那一定会很好", "在牛肚子里旅行", "一块奶酪", "总也倒不了的老屋", "胡萝卜先生的长胡子", "小狗学叫", "搭船的鸟", "金色的草地", "古诗三首", "富饶的西沙群岛", "海滨小城", "美丽的小兴安岭"),
        4 to listOf("观潮", "走月亮", "现代诗二首", "繁星", "一个豆荚里的五粒豆", "蝙蝠和雷达", "呼风唤雨的世纪", "蝴蝶的家", "古诗三首", "爬山虎的脚", "蟋蟀的住宅", "盘古开天地", "精卫填海", "普罗米修斯", "女娲补天", "麻雀", "爬天都峰", "牛和鹅", "一只窝囊的大老虎", "陀螺"),
        5 to listOf("白鹭", "落花生", "桂花雨", "珍珠鸟", "搭石", "将相和", "什么比猎豹的速度更快", "冀中的地道战", "猎人海力布", "牛郎织女", "古诗三首", "少年中国说", "圆明园的毁灭", "小岛", "太阳", "松鼠", "慈母情深", "父爱之舟", "“精彩极了”和“糟糕透了”"),
        6 to listOf("草原", "丁香结", "古诗词三首", "花之歌", "七律·长征", "狼牙山五壮士", "开国大典", "灯光", "竹节人", "宇宙生命之谜", "故宫博物院", "桥", "穷人", "在柏林", "夏天里的成长", "盼", "少年闰土", "好的故事", "我的伯父鲁迅先生")
    )

    /**
     * Each grade here has 20 entries, so with unitIndexForWeek week 4 already gives 20/17 ≈ 1.18,
     * which becomes unit 2; only the three pinned weeks stay on unit 1. Grade 5 holds 军神 twice and
     * 古诗三首 three times.
     */
    private val CHINESE_DOWN = mapOf(
        1 to listOf("春夏秋冬", "姓氏歌", "小青蛙", "猜字谜", "吃水不忘挖井人", "我多想去看看", "一个接一个", "四个太阳", "小公鸡和小鸭子", "树和喜鹊", "怎么都快乐", "古诗二首", "荷叶圆圆", "要下雨了", "文具的家", "一分钟", "动物王国开大会", "小猴子下山", "棉花姑娘", "咕咚"),
        2 to listOf("古诗二首", "找春天", "开满鲜花的小路", "邓小平爷爷植树", "雷锋叔叔，你在哪里", "千人糕", "一匹出色的马", "彩色的梦", "枫树上的喜鹊", "沙滩上的童话", "我是一只小虫子", "寓言二则", "画杨桃", "小马过河", "古诗二首", "雷雨", "要是你在野外迷了路", "太空生活趣事多", "大象的耳朵", "蜘蛛开店"),
        3 to listOf("古诗三首", "燕子", "荷花", "昆虫备忘录", "守株待兔", "陶罐和铁罐", "狮子和鹿", "池子与河流", "古诗三首", "纸的发明", "赵州桥", "一幅名扬中外的画", "花钟", "蜜蜂", "小虾", "宇宙的另一边", "我变成了一棵树", "童年的水墨画", "剃头大师", "肥皂泡"),
        4 to listOf("古诗词三首", "乡下人家", "天窗", "三月桃花水", "琥珀", "飞向蓝天的恐龙", "纳米技术就在我们身边", "千年梦圆在今朝", "短诗三首", "绿", "白桦", "在天晴了的时候", "猫", "母鸡", "白鹅", "海上日出", "记金华的双龙洞", "颐和园", "七月的天山", "小英雄雨来"),
        5 to listOf("古诗三首", "祖父的园子", "月是故乡明", "梅花魂", "草船借箭", "景阳冈", "猴王出世", "红楼春趣", "综合性学习：遨游汉字王国", "古诗三首", "军神", "清贫", "古诗三首", "青山处处埋忠骨", "军神", "人物描写一组", "刷子李", "金字塔", "牧场之国", "威尼斯的小艇"),
        6 to listOf("北京的春节", "腊八粥", "古诗三首", "藏戏", "鲁滨逊漂流记", "骑鹅旅行记", "汤姆·索亚历险记", "匆匆", "那个星期天", "古诗三首", "十六年前的回忆", "为人民服务", "金色的鱼钩", "文言文二则", "真理诞生于一百个问号之后", "表里的生物", "他们那时候多有趣啊", "难忘小学生活", "古诗词诵读", "综合复习")
    )

    // ── 数学 ──

    private val MATH_UP = mapOf(
        1 to listOf("准备课", "位置", "1~5的认识和加减法", "认识图形（一）", "6~10的认识和加减法",
            "11~20各数的认识", "认识钟表", "20以内的进位加法"),
        2 to listOf("长度单位", "100以内的加法和减法（二）", "角的初步认识", "表内乘法（一）",
            "观察物体（一）", "表内乘法（二）", "认识时间", "数学广角——搭配（一）"),
        3 to listOf("时分秒", "万以内的加法和减法（一）", "万以内的加法和减法（二）", "测量",
            "倍的认识", "多位数乘一位数", "长方形和正方形", "分数的初步认识",
            "数学广角——集合"),
        4 to listOf("大数的认识", "公顷和平方千米", "角的度量", "三位数乘两位数",
            "平行四边形和梯形", "除数是两位数的除法", "条形统计图", "数学广角——优化"),
        5 to listOf("小数乘法", "位置", "小数除法", "可能性", "简易方程",
            "多边形的面积", "数学广角——植树问题"),
        6 to listOf("分数乘法", "位置与方向（二）", "分数除法", "比", "圆",
            "百分数（一）", "扇形统计图", "数学广角——数与形")
    )

    /**
     * This object has no versioned 下册 math tables, so this map serves 下册 math for every version.
     * Grade 6 has only six units, so with unitIndexForWeek each unit spans about three weeks.
     */
    private val MATH_DOWN = mapOf(
        1 to listOf("认识图形（二）", "20以内的退位减法", "分类与整理", "100以内数的认识",
            "认识人民币", "100以内的加法和减法（一）", "找规律"),
        2 to listOf("数据收集整理", "表内除法（一）", "图形的运动（一）", "表内除法（二）",
            "混合运算", "有余数的除法", "万以内数的认识", "克和千克", "数学广角——推理"),
        3 to listOf("位置与方向（一）", "除数是一位数的除法", "复式统计表",
            "两位数乘两位数", "面积", "年月日", "小数的初步认识", "数学广角——搭配（二）"),
        4 to listOf("四则运算", "观察物体（二）", "运算定律", "小数的意义和性质",
            "三角形", "小数的加法和减法", "图形的运动（二）", "平均数与条形统计图",
            "数学广角——鸡兔同笼"),
        5 to listOf("观察物体（三）", "因数与倍数", "长方体和正方体", "分数的意义和性质",
            "图形的运动（三）", "分数的加法和减法", "折线统计图", "数学广角——找次品"),
        6 to listOf("负数", "百分数（二）", "圆柱与圆锥", "比例",
            "数学广角——鸽巢问题", "整理和复习")
    )

    // ── 英语 ──

    private val ENGLISH_UP = mapOf(
        3 to listOf("Hello!", "Colours", "Look at me!", "We love animals", "Let's eat!", "Happy birthday!"),
        4 to listOf("My classroom", "My schoolbag", "My friends", "My home", "Dinner's ready", "Meet my family!"),
        5 to listOf("What's he like?", "My week", "What would you like?", "What can you do?", "There is a big bed", "In a nature park"),
        6 to listOf("How can I get there?", "Ways to go to school", "My weekend plan", "I have a pen pal", "What does he do?", "How do you feel?")
    )

    /**
     * With six units per grade, unitIndexForWeek keeps weeks 1–5 on unit 1; units 2 to 6 then
     * begin at weeks 6, 9, 12, 15 and 18, since unit k starts once (w − 3) × 6 / 17 reaches k − 1.
     */
    private val ENGLISH_DOWN = mapOf(
        3 to listOf("Welcome back to school!", "My family", "At the zoo", "Where is my car?", "Do you like pears?", "How many?"),
        4 to listOf("My school", "What time is it?", "Weather", "At the farm", "My clothes", "Shopping"),
        5 to listOf("My day", "My favourite season", "My school calendar", "When is the art show?", "Whose dog is it?", "Work quietly!"),
        6 to listOf("How tall are you?", "Last weekend", "Where did you go?", "Then and now", "What does he do?", "Recycle")
    )

    // 苏教版小学数学年级课表（上册）
    private val MATH_SUJIAO_UP = mapOf(
        1 to listOf("数一数", "比一比", "分一分", "认位置", "认识10以内的数", "认识图形", "分与合", "10以内的加法和减法", "认识11~20各数", "20以内的进位加法"),
        2 to listOf("100以内的加法和减法（三）", "平行四边形的初步认识", "表内乘法（一）", "表内除法（一）", "厘米和米", "表内乘法和表内除法（二）", "观察物体", "期末复习"),
        3 to listOf("两、三位数乘一位数", "千克和克", "长方形和正方形", "两、三位数除以一位数", "解决问题的策略", "平移、旋转和轴对称", "分数的初步认识（一）", "期末复习"),
        4 to listOf("升和毫升", "两、三位数除以两位数", "观察物体", "统计表和条形统计图（一）", "解决问题的策略", "可能性", "整数四则混合运算", "垂线与平行线", "整理与复习"),
        5 to listOf("负数的初步认识", "多边形的面积", "小数的意义和性质", "小数加法和减法", "小数乘法和除法", "统计表和条形统计图（二）", "解决问题的策略", "用字母表示数"),
        6 to listOf("长方体和正方体", "分数乘法", "分数除法", "解决问题的策略", "分数四则混合运算", "百分数", "整理与复习")
    )

    /**
     * Reached only when the version contains 北师大 and the term is 上册. Its grade 2 list has ten
     * units, more than the 人教版 grade 2 list, so the same week can land on a different unit number
     * per version.
     */
    private val MATH_BEISHIDA_UP = mapOf(
        1 to listOf("生活中的数", "比较", "加与减（一）", "分类", "位置与顺序", "认识图形", "加与减（二）", "认识钟表"),
        2 to listOf("加与减", "购物", "数一数与乘法", "图形的变化", "2~5的乘法口诀", "测量", "分一分与除法", "6~9的乘法口诀", "数学好玩", "除法"),
        3 to listOf("混合运算", "观察物体", "加与减", "乘与除", "周长", "乘法", "年、月、日", "认识小数", "数学好玩"),
        4 to listOf("认识更大的数", "线与角", "乘法", "运算律", "方向与位置", "除法", "生活中的负数", "可能性"),
        5 to listOf("小数除法", "轴对称和平移", "倍数与因数", "多边形的面积", "分数的意义", "组合图形的面积", "数学好玩"),
        6 to listOf("圆", "分数混合运算", "观察物体", "百分数", "数据处理", "比的认识", "百分数的应用", "数学好玩")
    )

    /**
     * Every grade in this table ends with 总复习, so week 20 always resolves to that review entry.
     */
    private val MATH_XISHIDA_UP = mapOf(
        1 to listOf("上学了", "10以内数的认识和加减法", "分一分 认识图形", "11~20各数的认识", "20以内的进位加法", "认识钟表", "总复习"),
        2 to listOf("表内乘法（一）", "角的初步认识", "测量长度", "表内除法（一）", "表内乘法（二）", "表内除法（二）", "总复习"),
        3 to listOf("克、千克、吨", "一位数乘两位数、三位数", "辨认方向", "两位数除以一位数的除法", "四则混合运算", "年、月、日", "分数的初步认识", "总复习"),
        4 to listOf("万以上数的认识", "加减法的关系和加法运算律", "角", "三位数乘两位数的乘法", "相交与平行", "条形统计图", "三位数除以两位数的除法", "总复习"),
        5 to listOf("小数乘法", "图形的平移、旋转和轴对称", "小数除法", "小数混合运算", "多边形面积的计算", "可能性", "倍数与因数", "总复习"),
        6 to listOf("分数乘法", "圆", "分数除法", "比和按比例分配", "图形变化和确定位置", "分数混合运算", "负数", "总复习")
    )

    /**
     * Titles here join a theme and a topic with ——, and grade 6 lists 分数四则混合运算 under two different
     * themes.
     */
    private val MATH_QINGDAO_UP = mapOf(
        1 to listOf("快乐的校园——10以内数的认识", "妈妈的小帮手——分类与比较", "走进花果山——10以内的加减法", "有趣的游戏——认识位置", "海鸥回来了——11~20各数的认识", "小小运动会——20以内的进位加法", "看时间——认识钟表", "总复习"),
        2 to listOf("看魔术——乘法的初步认识", "看杂技——表内乘法（一）", "小制作——角的初步认识", "凯蒂学艺——表内乘法（二）", "森林里的故事——除法", "美丽的校园——认识方向", "制作标本——表内除法", "总复习"),
        3 to listOf("动物趣闻——克、千克、吨的认识", "风筝厂见闻——两三位数除以一位数", "采摘节——混合运算", "走进新农村——位置与变换", "美化校园——图形的周长", "富饶的大海——两三位数乘一位数", "走进花果山——时分秒的认识", "总复习"),
        4 to listOf("大数知多少——万以上数的认识", "繁忙的工地——线和角", "保护天鹅——三位数乘两位数", "交通中的线——平行与相交", "收获的季节——除数是两位数的除法", "快捷的物流——条形统计图", "小小志愿者——混合运算", "总复习"),
        5 to listOf("今天我当家——小数乘法", "图案美——对称、平移与旋转", "游三峡——小数除法", "吹泡泡——小数四则混合运算", "生活中的多边形——多边形的面积", "团体操表演——因数与倍数", "绿色家园——折线统计图", "总复习"),
        6 to listOf("小手艺展示——分数乘法", "完美的图形——圆", "布艺兴趣小组——分数除法", "人体的奥秘——比", "关注环境——分数四则混合运算", "中国的世界遗产——分数四则混合运算", "总复习")
    )

    /**
     * Grade lengths range from seven to nine units, and grades 3 to 6 end with 探索乐园, which week 20
     * therefore selects.
     */
    private val MATH_JIJIAO_UP = mapOf(
        1 to listOf("比一比", "认识10以内的数", "认识图形", "合与分", "10以内的加法和减法", "分类", "认识11~20各数", "20以内的进位加法"),
        2 to listOf("观察物体", "加减混合运算", "表内乘法（一）", "角的认识", "表内除法（一）", "象形统计图和统计表", "表内乘法和除法（二）"),
        3 to listOf("生活中的大数", "两、三位数乘一位数", "图形的运动（一）", "两、三位数除以一位数", "四则混合运算（一）", "长方形和正方形的周长", "吨的认识", "探索乐园"),
        4 to listOf("升和毫升", "三位数乘两位数", "解决问题", "线和角", "倍数和因数", "认识更大的数", "垂线和平行线", "平均数和条形统计图", "探索乐园"),
        5 to listOf("方向与路线", "小数乘法", "小数除法", "可能性", "四则混合运算", "多边形的面积", "土地面积", "方程", "探索乐园"),
        6 to listOf("圆和扇形", "比和比例", "百分数", "比例尺", "百分数的应用", "圆的周长和面积", "探索乐园")
    )

    /**
     * Grades 3 to 6 end with 总复习, while grades 1 and 2 end on a teaching unit, so week 20 lands on
     * review only for the older grades.
     */
    private val MATH_BEIJING_UP = mapOf(
        1 to listOf("数一数", "比一比", "分类", "认识10以内的数", "认识图形", "10以内的加法和减法", "认识11~20各数", "20以内的进位加法"),
        2 to listOf("认识厘米和米", "100以内的加法和减法（二）", "认识角", "表内乘法（一）", "观察物体", "表内乘法（二）", "认识时间"),
        3 to listOf("乘法", "千米、分米和毫米的认识", "除法", "解决问题", "角的初步认识", "长方形和正方形的周长", "24时计时法", "总复习"),
        4 to listOf("大数的认识", "公顷和平方千米", "三位数乘两位数", "线段、直线和射线", "除数是两位数的除法", "方向与位置", "条形统计图", "总复习"),
        5 to listOf("小数乘法", "小数除法", "平行四边形、梯形和三角形", "可能性", "方程", "分数的初步认识", "总复习"),
        6 to listOf("分数乘法", "分数除法", "百分数", "圆", "比", "扇形统计图", "总复习")
    )

    /**
     * Grades 2 to 6 open with 复习与提高 and every grade closes with 整理与提高. Grade 1 has five units, so
     * after the pinned weeks each unit spans about 17 / 5 = 3.4 weeks.
     */
    private val MATH_HUJIAO_UP = mapOf(
        1 to listOf("10以内的数", "10以内数的加减法", "20以内的数及其加减法", "识别图形", "整理与提高"),
        2 to listOf("复习与提高", "乘法、除法（一）", "统计", "乘法、除法（二）", "几何小实践", "整理与提高"),
        3 to listOf("复习与提高", "用一位数乘", "时间的初步认识（三）", "用一位数除", "几何小实践", "整理与提高"),
        4 to listOf("复习与提高", "数与量的认识", "分数（一）", "整数的四则运算", "几何小实践", "整理与提高"),
        5 to listOf("复习与提高", "小数乘除法", "平均数", "简易方程（一）", "几何小实践", "整理与提高"),
        6 to listOf("复习与提高", "分数乘法", "分数除法", "比和比例", "圆和扇形", "百分数", "整理与提高")
    )
}
