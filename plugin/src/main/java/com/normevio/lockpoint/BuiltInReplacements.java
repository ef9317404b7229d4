/*
 * Builds a fixed ReplacementGroup from three Replacement sets and returns them as one shared array
 * through getReplacements. Each set is made from a one-element String array, an array of
 * Substitution objects, then Boolean.FALSE, 0 and 0. The strings are opaque encoded text and are
 * handed to the Replacement, Substitution and ReplacementGroup constructors as they stand. This
 * class only creates those objects once, when the class is loaded, and reads none of the strings
 * itself.
 */
package com.normevio.lockpoint;

public final class BuiltInReplacements extends ReplacementGroup {

    /**
     * Holds three Substitutions. The first two use the two-string constructor. The last also
     * passes 10229, 0 and Boolean.FALSE after its two strings, so it goes through a different
     * constructor.
     */
    private static final Replacement FIRST_SET = new Replacement(
            new String[]{
                    "j7snvCiXO1/B5nV49MbtKH9BLaK+HC6//YxCRmxDSBHBOI+m/ksudE3Li+MJnsmA"
            },
            new Substitution[]{
                    new Substitution(
                            "+KPhKDACHWZz2sUyyqrsEwCYXnM6omf28jiajKDwh0m4/XA7a4a2rx/JrKfZt8vSYlaN0lhwzs2zqnnyD0r/z6WEsghL9P9suT7/vssWRMfr8hcqB2s3vO0zNoOwSlmZWlDwGpTwvRv8KdwQmS0wuQ==",
                            "+KPhKDACHWadIqUl0ofwk4O/t3St/5DAja0ne4wr9TUu0qv6y/oI4we+MB7/ihTDDfEQmCzi2Zh7Xw0CbSipwO0nMtsGXQdsW+Yk3gt09Es="
                    ),
                    new Substitution(
                            "6iv15O5TmXI5TcuqEbtXfubm045Mu1+Z1z+zCfmytyf7I/KOtGMpamDMJvBj+kNj3Tw/Yyi2VSaCaLwtR5JVUHCjz3h8NmG6",
                            "+ZCfD+BMP9dyXjPcTm5zn1Ex8JDbPhpzIH202dl/NI44siAqjhbpci/SViwg9Q8WBh6s9mIdCBs="
                    ),
                    new Substitution(
                            "Y3E9srsMqq/bhzLxNLFBXSu7K84c4XsFkYq36D4HG1FyAhZkzKFMMzSIdT6SZeE1cNa2gg1bIpYHFGPT9NonquwjcTAo/BFZG5RKcWJLgNc=",
                            "bkeCaI86CXC5bItUGVib03ws8TaWw/rLDmfee3+J6LVUQI9Hx7BnO78KsYNH7raRpVhwOFsKo5trlgvno50+FiT9itYCAlSyKpIFPjCU+wjc7PIjpOTKKg==",
                            10229,
                            0,
                            Boolean.FALSE
                    )
            },
            Boolean.FALSE,
            0,
            0
    );

    /**
     * Holds nine Substitutions, all built with the two-string constructor. The trailing
     * Boolean.FALSE, 0 and 0 match the other sets.
     */
    private static final Replacement SECOND_SET = new Replacement(
            new String[]{
                    "j7snvCiXO1/B5nV49MbtKH9BLaK+HC6//YxCRmxDSBEOt2A7bMYcYBWTEE/w3YQsv6Kb4/r6T4k="
            },
            new Substitution[]{
                    new Substitution(
                            "NKG2vSxkMKjWGkYrAQ18/53Fnh7oKGeeYxp5qGnq0wnsd/rvRj8OQY7jCZr5pZEL",
                            "YDw0B60deMbtPfHWxBo6HzKE/3BnWKqncejTHu7nMTMgu8RYXmM/f7Aff03XytNhWdXWI7VnlU5qmRkxpLCipDQOKndLa9yWUvcHAYGIvpq7+9cIQ36U62XEZpPw/jlObhWY8I+WSVseOkLWieIc70Uf9vavUDzhsQAyfrC4y/PircYjv/2PSX+86OyEryM+Ec+iDYIY3ubLDJ25AI5HFKa2nTx188ax3g5bNHViODK0af1ekPOllppHJG7nlLSzSFD/FiRN8pzRuYS+2kXWDeVZNnLhvdpohsSotS0/nFjSmNw/mDINXOnjkDq9hsa/uqkXuRvu6AIqjUzDVL/zDiJbjY5uEeBB1jKsZFiZ9QSITLst0lGm0AHzQ6rnDNfTtOEfCZ5PW6PJ0+LsoZrFkiY8O1MBH49JysNRSTxcV4Z8I/3K73KfQPRFisnBAcWbcBf+0Dy0XcJmR1FV7f1CGQ=="
                    ),
                    new Substitution(
                            "h1GEjUUKhlBD4T1BrNJ2/dkmMVvp7Vxj",
                            "h1GEjUUKhlBD4T1BrNJ2/e/aTLv7+MgHFPjrRBWGnlxNDV8vJKt2Ew=="
                    ),
                    new Substitution(
                            "I1vdqUnHKmefbtPQIpuTXQBt8nkoWsUw6P57L1HGbHI=",
                            "I1vdqUnHKmefbtPQIpuTXQBt8nkoWsUwKuXUL3LrOOHWM8WcTY58yf0B/GtlfUEU"
                    ),
                    new Substitution(
                            "FRaJxiS2LHPKbmOj4WMmq/3RvnUC96W9Y9SagYj0vTM=",
                            "YDw0B60deMbtPfHWxBo6HzKE/3BnWKqncejTHu7nMTMgu8RYXmM/f1rMVdPGIdehwXN+Z/1ItmteQlhXytCV3GZHT0TIRkbVynUD/GjWkOzmqMMN9DEbuBE0nnz7HsizgNzSNgPpeMNIbssoKEGbutYuA49p72VbXJBwzs7nL4ZpKiMaSCc8XlhzENFHModwtaOoAyYzAPh8gh2U6QbMofgcZbY9G2C9vPChHLVHyb1FO/LTHolSYvpscvj4Z4O/mA/zlwLLUCckcFQ4iIkTWpbEycllrU7/CWra7zMLQ8V/TMw03fzV61+kgEh3J+/M4cR/yi42IvBH1PLYqCCopNT14PLorWN2oOoK7gLTibEZZgfY9lYqJznfTQSLlDkhBMT4o1jvQ5Y="
                    ),
                    new Substitution(
                            "PdIh3UlWwePXbhQRWLfUPzDWw59JGdEA6N/R7vyA7faY3zHDpBwQJ1Pz747irRWbgDQ3HzUYUso=",
                            "YDw0B60deMbtPfHWxBo6HzKE/3BnWKqncejTHu7nMTMgu8RYXmM/f1rMVdPGIdehUHa5fWVQfJR5hKet6qTjn+bWsOV8iBsPFlhzA6w6kG0fcfz+dnGWvB0RcJybtiHjSdqgtSxHV9J6iVqU2CN4m/sm1Mb5w6k7fXvKeSjIDJEeHd39vFO7UmFtoeX9OgFfGcqaFr3TqoG6qlTXVXuKkZAI43EUMqtkJK8FPZbHNsapNKADX4KiGW1CEncNUc7ffxtmt1z6rnrYvnB3fiQyWg=="
                    ),
                    new Substitution(
                            "7wHHsEyCjMWBavq1ikFP4kX9MYAsiL/+UnXbULK28uajavHrkftBBw==",
                            "VctTiIbaGxb8SUOWNIcgrYDeRkcTtuStXgRb4slAfVNv7t/hG8ynSr7bKALXoUWbvid/xYKmQqEahHXxY8p5n4/5bV/geh6mDLAFflG7bFCDyKaWgRnJ7853fOHPHp8ncA4Z7b/3qyerPPOehFoc3IdYLhVilfp+e+WROJjRejTwYCdpqONomu7Z68PIHswPkJ0mF26PX+Q+DK/H38MigbJKev0X0oJodUTHF0EpwPPDWCLqbRmssO5lezRyk/4FZWYKlXqM3HrV2XJjHgkeztJmWw5qXE85Fyc5Qzc7w4sLIV6zPJaspNrEoD/6Pj/xx+gxYfdLTCiX5tZBIUASvPPcJtcViqFK4CrPjiQVoAxX+apORcX9afOHfb1JbF7Lh3su00kT7xyUStl3AAxGe0RIeDfyy8b09N/uX2K8Lh4Bzh/PggIiHFphYFjVihP5sL499F+sext8gcBIkUo/slxqD+2OMxYaSLefPaU4FgIThRjIeATR5PUR65f1W0wDhSok9YGLyv/+KFQw83nZbQ2CvmL/mkkCaSxqXH49uiyZjbP2zTxVQA=="
                    ),
                    new Substitution(
                            "PdIh3UlWwePXbhQRWLfUP3icXcgS3bPvnca1NVyJdqYK9k4eHND5XaHMAvbLSJxJkhaeGq3PHDg=",
                            "w2zQgOZgijhiCsN17ne8sWJI65Hy1YGadmtXD/JlS0jDVA/xY5jHmU1h8/H+OJnn5tWr0/Vd9FXT+1iLQHLOSCSfoli+B31hiy7KChGFKHozWec5cIPsbnyfA/aJFLDmxfyFiuQTBBiP7IKKL74Cxw=="
                    ),
                    new Substitution(
                            "v3z24VToA9y6lYPwt1yjoKM0uxcnATpTSVQgxHpnAuMZCnvSxxJYYpEJOApd4wii46v4JPnXBWRdzNkvzdmkdgu3bzgr6Vin",
                            "nULp21R3VukQKMN4JkeokJzbVRZH2d6VMR4RGdxQcwZ8wcrE2iM8FBbIdDim5amteiAc9y2BfpizCkIdtCJngm6fPt4cIXh6XU4cwKOrnsS/Qnumooxz8D8+EUmsynfWqDzO9XJasgLL0HTUeEL5QJJG+K5+QSf3"
                    ),
                    new Substitution(
                            "6iv15O5TmXJluKxbtmRtZ7r/RQzEoF9cjFp+XUtQTBsVQ6fs7sHKzJ5ApUkQCSyW4J/plhwP6PFQfe1zb5IqNNHRK2XKpOTv3ZgW2FBqkS93s5jwcjvjQr7fFYU6zX4Q",
                            "2fO8xGneRv9Pbkp+/r1u/w=="
                    )
            },
            Boolean.FALSE,
            0,
            0
    );

    /**
     * Holds two Substitutions, both built with the two-string constructor. The trailing arguments
     * match the other sets.
     */
    private static final Replacement THIRD_SET = new Replacement(
            new String[]{
                    "j7snvCiXO1/B5nV49MbtKH9BLaK+HC6/ilubfvn/UPdVr9bBQNfSBqM4gI+IfWsFR/JnzxiJgjk="
            },
            new Substitution[]{
                    new Substitution(
                            "FRaJxiS2LHPJtxDSyWU0aO2Gb9bxTkMbstJqPfDNXfGUceJNx9Ws1hnR6T/W1tPNH+gP4JtPjZp+9rxYKRSCFQ==",
                            "YDw0B60deMbtPfHWxBo6HzKE/3BnWKqncejTHu7nMTMgu8RYXmM/f/EA7dKbKTU5g2gtUrwwxqzigxp4dy21V9aXPUu3/zhwuIzCDuu43QcLLn7HQ93JkT4j67fUHiuwpRCiQ+R6Zldf/K804CVrdKUzjy3hVPpU+hlCeDR94qFfM2trens/G52pNDvTsqfpqBep92+l40q7/3GyWfWbr7hWolNqHZNIyPJs40UVyoQ="
                    ),
                    new Substitution(
                            "PdIh3UlWwePXbhQRWLfUP5kKg6x9VBF4Qiq3+1JvjSs=",
                            "UUDb0MuQFO+lqFekm/1zBCvVe9x2TA/+jh/ALGpBqEWz7sLnJYcz8QDLtigwq9Bg8KC2hdHbhbnphkNlB449M0q+EtVlb33zN8upoma0YLfpeK0PggPHZajr8U6DDxjB7WNoj4L8unsNMn5KbQ2ccy/29j8g0jyJwwlW9RQ5kKQaVHMztFLra7D/j9xxANlqwykqAQKBFKBvagBRCvMZiWzpozr6Y5d0DszkKI0zSQNmPQ7+GiErG69ZhQ4ZcgAagEY9t4yfEuWrFi1PmLLHBRh8n4mE6zrXPRVf6eM1wHkRZ8vTstV0+A=="
                    )
            },
            Boolean.FALSE,
            0,
            0
    );

    /**
     * getReplacements returns the sets in this order. The array is static, so every
     * BuiltInReplacements instance shares it.
     */
    private static final Replacement[] ALL_SETS = {
            FIRST_SET, SECOND_SET, THIRD_SET
    };

    /**
     * Every caller and every instance gets the same static array. Any element written into it is
     * seen by all of them.
     */
    @Override
    public final Replacement[] getReplacements() {
        return ALL_SETS;
    }

    /**
     * Passes the group's own encoded string to ReplacementGroup. It is not used anywhere else in
     * this class.
     */
    public BuiltInReplacements() {
        super("xcf1I3BPiSSTwEpRb4abc9F2jzYB68Eu8+oz/5tbSwQ=");
    }

} // class BuiltInReplacements
