package com.melbetix.kidsguard.data

/**
 * Holds a fixed question list, built once when the object is first accessed.
 */
object BuiltinQuestionBank {

    /**
     * Each entry's answers are zero-based indices into its options. For example, "m1-01" has
     * listOf(1), which selects "8" from "7", "8", "9", "10". The answers value is a list, so one
     * question can mark more than one option as correct. The subject strings "数学", "语文" and "英语"
     * are the exact values that forGrade compares against. A near-miss spelling falls through to
     * all of the grade's questions.
     */
    val questions = listOf(
        // ====== 一年级数学 ======
        createQuestion("m1-01", "3 + 5 = ?", listOf("7", "8", "9", "10"), listOf(1), "数学", "10以内加法"),
        createQuestion("m1-02", "10 - 4 = ?", listOf("5", "6", "7", "8"), listOf(1), "数学", "10以内减法"),
        createQuestion("m1-03", "下面哪个数最大？", listOf("3", "7", "5", "2"), listOf(1), "数学", "数的大小"),
        createQuestion("m1-04", "2 + 2 + 3 = ?", listOf("6", "7", "8", "9"), listOf(1), "数学", "连加"),

        // ====== 一年级语文 ======
        createQuestion("c1-01", "“日”字有几笔？", listOf("3笔", "4笔", "5笔", "6笔"), listOf(1), "语文", "笔画"),
        createQuestion("c1-02", "下面哪个字是“木”字旁？", listOf("河", "树", "吃", "跑"), listOf(1), "语文", "偏旁部首"),
        createQuestion("c1-03", "“白”的反义词是？", listOf("红", "黑", "黄", "蓝"), listOf(1), "语文", "反义词"),

        // ====== 二年级数学 ======
        createQuestion("m2-01", "6 × 7 = ?", listOf("36", "42", "48", "49"), listOf(1), "数学", "乘法口诀"),
        createQuestion("m2-02", "45 ÷ 5 = ?", listOf("7", "8", "9", "10"), listOf(2), "数学", "除法"),
        createQuestion("m2-03", "一个正方形有几条边？", listOf("3条", "4条", "5条", "6条"), listOf(1), "数学", "图形认识"),
        createQuestion("m2-04", "100 - 37 = ?", listOf("53", "63", "67", "73"), listOf(1), "数学", "退位减法"),

        // ====== 二年级语文 ======
        createQuestion("c2-01", "“春眠不觉晓”的下一句是？", listOf("处处闻啼鸟", "夜来风雨声", "花落知多少", "疑是地上霜"),
            listOf(0), "语文", "古诗"),
        createQuestion("c2-02", "“朋友”的“朋”读什么？", listOf("pén", "péng", "pēng", "pěng"), listOf(1), "语文", "拼音"),

        // ====== 三年级数学 ======
        createQuestion("m3-01", "24 × 3 = ?", listOf("62", "68", "72", "76"), listOf(2), "数学", "两位数乘一位数"),
        createQuestion("m3-02", "1 米 = 多少厘米？", listOf("10厘米", "100厘米", "1000厘米", "10000厘米"), listOf(1), "数学", "长度单位"),
        createQuestion("m3-03", "长方形长 5 厘米、宽 3 厘米，周长是多少？", listOf("8厘米", "15厘米", "16厘米", "30厘米"),
            listOf(2), "数学", "周长"),
        createQuestion("m3-04", "下面哪个分数最大？", listOf("1/2", "1/3", "1/4", "1/5"), listOf(0), "数学", "分数比较"),

        // ====== 三年级语文 ======
        createQuestion("c3-01", "“春风又绿江南岸”的下一句是？", listOf("明月何时照我还", "孤帆远影碧空尽", "唯见长江天际流", "两岸猿声啼不住"),
            listOf(0), "语文", "古诗"),
        createQuestion("c3-02", "“小明跑得很快”中，“很快”修饰的是？", listOf("小明", "跑", "得", "快"), listOf(1), "语文", "句子成分"),

        // ====== 三年级英语 ======
        createQuestion("e3-01", "I ___ a student.", listOf("am", "is", "are", "be"), listOf(0), "英语", "be动词"),
        createQuestion("e3-02", "“apple”是什么意思？", listOf("香蕉", "苹果", "橘子", "葡萄"), listOf(1), "英语", "单词"),
        createQuestion("e3-03", "How many ___ do you have?", listOf("book", "books", "bookes", "a book"), listOf(1), "英语", "名词复数"),

        // ====== 四年级数学 ======
        createQuestion("m4-01", "125 × 8 = ?", listOf("1000", "1025", "1125", "900"), listOf(0), "数学", "乘法"),
        createQuestion("m4-02", "一个三角形内角和是多少度？", listOf("90度", "180度", "270度", "360度"), listOf(1), "数学", "三角形"),
        createQuestion("m4-03", "0.5 + 0.25 = ?", listOf("0.55", "0.75", "0.8", "1.0"), listOf(1), "数学", "小数加法"),
        createQuestion("m4-04", "下面哪个是质数？", listOf("9", "15", "17", "21"), listOf(2), "数学", "质数与合数"),

        // ====== 四年级语文 ======
        createQuestion("c4-01", "“孤帆远影碧空尽”的下一句是？", listOf("唯见长江天际流", "两岸猿声啼不住", "轻舟已过万重山", "明月何时照我还"),
            listOf(0), "语文", "古诗"),
        createQuestion("c4-02", "“因为……所以……”表示什么关系？", listOf("转折", "因果", "并列", "选择"), listOf(1), "语文", "关联词"),

        // ====== 四年级英语 ======
        createQuestion("e4-01", "She ___ to school every day.", listOf("go", "goes", "going", "went"), listOf(1), "英语", "一般现在时"),
        createQuestion("e4-02", "“big”的反义词是？", listOf("large", "small", "tall", "long"), listOf(1), "英语", "反义词"),

        // ====== 五年级数学 ======
        createQuestion("m5-01", "3/4 + 1/4 = ?", listOf("1/2", "3/4", "1", "4/8"), listOf(2), "数学", "分数加法"),
        createQuestion("m5-02", "一个圆的半径是 2 厘米，直径是多少？", listOf("1厘米", "2厘米", "4厘米", "6厘米"), listOf(2), "数学", "圆"),
        createQuestion("m5-03", "2.5 × 4 = ?", listOf("8", "9", "10", "12"), listOf(2), "数学", "小数乘法"),
        createQuestion("m5-04", "下面哪个数是合数？", listOf("2", "3", "11", "21"), listOf(3), "数学", "质数与合数"),

        // ====== 五年级语文 ======
        createQuestion("c5-01", "“山重水复疑无路”的下一句是？", listOf("柳暗花明又一村", "只缘身在此山中", "不识庐山真面目", "飞流直下三千尺"),
            listOf(0), "语文", "古诗"),
        createQuestion("c5-02", "“他像一只离弦的箭冲了出去”用了什么修辞？", listOf("拟人", "比喻", "夸张", "排比"), listOf(1), "语文", "修辞手法"),

        // ====== 五年级英语 ======
        createQuestion("e5-01", "I have ___ finished my homework.", listOf("already", "yet", "still", "ever"), listOf(0), "英语", "现在完成时"),
        createQuestion("e5-02", "“careful”的副词形式是？", listOf("carefuly", "carefully", "careful", "care"), listOf(1), "英语", "词性转换"),

        // ====== 六年级数学 ======
        createQuestion("m6-01", "一个数的 25% 是 20，这个数是多少？", listOf("40", "50", "80", "100"), listOf(2), "数学", "百分数"),
        createQuestion("m6-02", "圆的周长公式是？", listOf("πr²", "2πr", "2r", "πd²"), listOf(1), "数学", "圆的周长"),
        createQuestion("m6-03", "1/2 ÷ 1/4 = ?", listOf("1/8", "2", "1/2", "4"), listOf(1), "数学", "分数除法"),
        createQuestion("m6-04", "甲乙两数比是 2:3，甲是 10，乙是多少？", listOf("12", "15", "18", "20"), listOf(1), "数学", "比的应用"),

        // ====== 六年级语文 ======
        createQuestion("c6-01", "“千磨万击还坚劲”的下一句是？", listOf("任尔东西南北风", "咬定青山不放松", "立根原在破岩中", "要留清白在人间"),
            listOf(0), "语文", "古诗"),
        createQuestion("c6-02", "“不入虎穴，焉得虎子”的意思是？", listOf("不去冒险就得不到收获", "老虎很危险", "要保护动物", "虎穴很隐蔽"),
            listOf(0), "语文", "成语理解"),

        // ====== 六年级英语 ======
        createQuestion("e6-01", "If it ___ tomorrow, we will stay at home.", listOf("rain", "rains", "will rain", "rained"), listOf(1), "英语", "条件状语从句"),
        createQuestion("e6-02", "“He is taller than ___.”", listOf("I", "me", "my", "mine"), listOf(1), "英语", "比较级")
    )

    /**
     * Arguments are passed positionally in the order id, content, options, answers, subject, unit.
     * Swapping subject and unit here would silently break the subject filter.
     */
    private fun createQuestion(
        id: String, content: String, options: List<String>,
        answers: List<Int>, subject: String, unit: String
    ) = Question(id, content, options, answers, subject, unit, grade = id[1].digitToInt())  // "m1-01" is grade 1

    /**
     * Returns questions for the given grade and subject in declaration order, without shuffling
     * or copying each question.
     */
    fun forGrade(grade: Int, subject: String?): List<Question> {
        // A grade with no questions (0 = not set) keeps the whole bank.
        val graded = questions.filter { it.grade == grade }.ifEmpty { questions }
        // A null, empty or whitespace-only subject means no subject filter, so every question of
        // the grade is kept.
        val filtered = if (subject != null && subject.isNotBlank()) {
            // Matching is exact string equality, with no trimming or case folding. A subject with
            // surrounding spaces fails to match and so receives all of the grade's questions.
            graded.filter { it.subject == subject }
        } else {
            graded
        }
        // When the subject matches nothing, the grade's questions are returned instead of an
        // empty list. For example, "科学" yields every question of the grade. Callers therefore
        // always get a non-empty list, as long as the bank itself is non-empty.
        return if (filtered.isEmpty()) graded else filtered
    }
}
