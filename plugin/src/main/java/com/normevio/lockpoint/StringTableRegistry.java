/*
 * Supplies five constant tables to a TableSource base through getTables. Each table is built once,
 * when the class loads, from four things: a one-string header array, an array of TableEntry
 * values, Boolean.FALSE, and two zeros. Every header and entry string is kept in encoded form and
 * passed through untouched. Entries use either a two-string constructor or a five-argument one
 * that adds two ints and Boolean.FALSE. All instances share the same static tables, so creating
 * more registries builds nothing new.
 */
package com.normevio.lockpoint;

public final class StringTableRegistry extends TableSource {
   /**
    * Three entries, each built with the two-string constructor only, so no per-entry numbers or
    * flag are given.
    */
   private static final Table firstTable = new Table(
      new String[]{"mqFh1bI1te82njbPuBnZIVFHLQK0o7tCXnKMscMYr1+oFR0sisbqvQ=="},
      new TableEntry[]{
         new TableEntry(
            "cr6qwy6UKpPLw59dtr+3sbLh4y4O0JG1e4MH900u51Q=",
            "VctTiIbaGxb8SUOWNIcgrYDeRkcTtuStXgRb4slAfVNv7t/hG8ynSr7bKALXoUWbvid/xYKmQqEahHXxY8p5n4/5bV/geh6mDLAFflG7bFCDyKaWgRnJ7853fOHPHp8ncA4Z7b/3qyerPPOehFoc3IdYLhVilfp+e+WROJjRejTwYCdpqONomu7Z68PIHswPkJ0mF26PX+SBR6jmQqJw2g=="
         ),
         new TableEntry(
            "FRaJxiS2LHPJtxDSyWU0aO2Gb9bxTkMb+7BIZyjaKEvdcSImrQ0zkRvPkpKHI3tLsf38sPaX26GX8r/73gnOOO6kpBSXGriD",
            "YDw0B60deMbtPfHWxBo6HzKE/3BnWKqncejTHu7nMTMgu8RYXmM/f0MpWBhBO8L222xco5XtDPbnQB8biV03/ZJtaR0wq2CyXaPyiV/aMP4EFw6amOPPx1FUM9seGJR6MwY7MZRKaOMDTfF48g572t/Z6z+7te251IfbpcM2QHEbxXndBEB7InCdMEN3aESnYSxHuvBTuDeHp/BvFJP2xrVQbxfTWg69WlKiXq4t4DHIIp6MsaBrig=="
         ),
         new TableEntry(
            "PdIh3UlWwePXbhQRWLfUP5kKg6x9VBF4Qiq3+1JvjSs=",
            "UUDb0MuQFO+k8InaI0kbbcRQ2sDRUXGBx0eWKDMuWZnjTUjaS6sWPjDUnCgcXvVomC4frm72mtKER2ep5s701XL7OGppdIdtjKS5ctFg4KRTVxk4xWRMfLNnwDgMdgxp1GopYdTwWl9X21txi8Thnr9ffuTZlEq9fzxIp8Lp/NciyYcPMZjUePoba95+Pn7ntka9NRoHMCOvppqrQZiNpB/AC2Z4djTl4M7dAQqLIweivTShs3F4UecA15Vk7kVSI3iyjArKFXn4G/GWKdN22CrjZBV0sEBc9cggeEfvREWUFEsr+NSmhITRXmzTec4wmAqTiVa73kMJlzskQN11Uz/CeyMh266q0P3ZN6kAZqabdUyRgTjVOldUWJcN/DG9GbEfqYWHWwv8X71cX24wGA=="
         )
      },
      java.lang.Boolean.FALSE,
      0,
      0
   );
   /**
    * Four two-string entries. Like every table here, it passes Boolean.FALSE and zero for both
    * trailing table arguments.
    */
   private static final Table secondTable = new Table(
      new String[]{"vL2d4Pq0ZeigGkng7snogXNiCW9jjxpff64Fbc8ErjqfWOE/OrRMbA=="},
      new TableEntry[]{
         new TableEntry(
            "FRaJxiS2LHPwB0G0Vrh/Zz1MDRWzPQs/ZgnhqLKbzKGXLoViqAZRbDuEFGkoi7q2ATXsItfs8v0V683Y9Sm92g==",
            "VsA+zsg0dD1A51bVZ19DCPdgkAKyNME+3ycaa23VRdFdYEn3qVSPkIqUwmSQN9PRaA6TDLLucQapVQuSNAx98Ijo82tKMuq6JBU9PwqZocCHEbf4OPs/goicb1xU7ki8ANDoVPPiDOISz+i9RIZTk52Mof1ZDNEN9kHHgRdWkieEo0a5/qXp6C1L32hImGay7+qkg8dEBk/AF7mkQHv6w18NYXlEgVGwSxsv2grzJUhH7aTT92vzsqJ/NZvKXPfm9LGxm4iAxRSu9qLdnh+/4Xo8/kcSIrJUx3Klk/epFswaH8059i+aTqGPOiGewrNfv3+fsQDu2Pbn5xt/b3IFoJQJ/8ioZr7AqOt43Kyr/xfRBNZuGBl2jDSTCkR5KG1kcMvtSrTld/U="
         ),
         new TableEntry(
            "NKG2vSxkMKjWGkYrAQ18/+2iql7yI0QPHfSM+NEZCZLmKGF2AVF9Z3RkEL0BbEyN+/po/DGMsJM=",
            "VsA+zsg0dD1A51bVZ19DCPdgkAKyNME+3ycaa23VRdFdYEn3qVSPkIqUwmSQN9PRMMdWfuu8NC51eXarwwzDX2utjB6xBpiOIR3DFGsya+5Snwi01EbKCsbbprk/Ajz0YuIU53lGKdAU7WoBIA2zJXvsWB8i4FR4JY7eeuut2vnMNKmn/FChirY/GeE6n8H4M4YswxohEChZysJpEI2b+vWcdd6K8fXT6taK0Vr5VQtDjPhYS0bER1/XLBnRIMqBWawXftq+8bUTLMTBs7fXcQ=="
         ),
         new TableEntry(
            "khkZtBlvpHa62B95cxeBivkH4GCXKb/ea9HCXWFoXgtL+satJ0ZsGBbRIcddX0afLxrCqDKkV14=",
            "VsA+zsg0dD1A51bVZ19DCPdgkAKyNME+3ycaa23VRdFdYEn3qVSPkIqUwmSQN9PRVBxq7i9b/+AgOsLQcsDUtxgmS32CWUInT/FjrKkMj8XDekKKrEKbmrlflLI64h2a4haFGbzeQdffZoJ6MVXBCZXItx/Mgyuk6TtSovRJHw64szTsoee6KbQK8A034/vfv2P53cqSes+2ZlSRqOZHNQ=="
         ),
         new TableEntry(
            "7wHHsEyCjMX3ovOH1QneIZe78hoifyGHLVhcJJwdFLYtANxmTSxqpFRvQFP++ikN3XYbYdR3FXA=",
            "VctTiIbaGxb8SUOWNIcgrYDeRkcTtuStXgRb4slAfVNv7t/hG8ynSr7bKALXoUWbvid/xYKmQqEahHXxY8p5n4/5bV/geh6mDLAFflG7bFCDyKaWgRnJ7853fOHPHp8ncA4Z7b/3qyerPPOehFoc3IdYLhVilfp+e+WROJjRejTwYCdpqONomu7Z68PIHswPkJ0mF26PX+Q+DK/H38MigbJKev0X0oJodUTHF0EpwPPDWCLqbRmssO5lezRyk/4FZWYKlXqM3HrV2XJjHgkeztJmWw5qXE85Fyc5Qzc7w4sLIV6zPJaspNrEoD/6Pj/xx+gxYfdLTCiX5tZBIUASvPPcJtcViqFK4CrPjiQVoAxX+apORcX9afOHfb1JbF7Lh3su00kT7xyUStl3AAxGe0RIeDfyy8b0fMDN65xcXzDz32Q+gm0Un+mywNeLU5jMfXvfGDSC3HPrEvoB1xj6qVmq9MNjL+M4LMrAO4ReNP70ejDJz/aciGJ0XUy10ogJJjzlu7FOWuwHkn8anQJuGXawQ0VPnAKD2hO8ju4o78zZbvi3m/h18CrCXmdtQ7cPkkVQlxBZFY6recFEfDgwOsAqGD6IeGB5"
         )
      },
      java.lang.Boolean.FALSE,
      0,
      0
   );
   /**
    * Mixes both entry forms. The first entry has strings only and the next two add numbers. The
    * third entry's 11325 is one past the second entry's 11324, and the third entry ends with 0.
    */
   private static final Table thirdTable = new Table(
      new String[]{"gPUeoZhvcg8FSBJZ8BJkU/mdV2jOhGv7fqrtfZtt5Dk="},
      new TableEntry[]{
         new TableEntry(
            "eG0j4mRwbBrR3l+IVzEhm9Sisk61jYdfgTW5uYqFgXd2Sbmxh2z8baPJQX6zuVBUAFTrGvJ1VhFLK4ZzYaYfvQqMnvXPj2JQkQ+QdF+7GvzlXC6mSvrT+mPIPqxq0ccn",
            "q9mxXb6lc03ZkPkBPNF9GW8F77CAfSir2qOV0LBO00lFZ2e3WPusG7CegnMN6iSbNzKC4Fkk0Cw="
         ),
         new TableEntry(
            "Y3E9srsMqq/bhzLxNLFBXSMH1Nf/IElIYvknkQa1VABq+SRJMjRQ6/sk/ZoAbhgkrpok7X7o0LPnKpT1mn2Dl0u1ll2Alk5/hZdDrTr0FtmLXdtiNDTpIudVMx+VzmJd",
            "bkeCaI86CXC5bItUGVib03ws8TaWw/rLDmfee3+J6LVUQI9Hx7BnO78KsYNH7raRpVhwOFsKo5trlgvno50+FiT9itYCAlSyKpIFPjCU+wjc7PIjpOTKKg==",
            10229,
            11324,
            java.lang.Boolean.FALSE
         ),
         new TableEntry(
            "Y3E9srsMqq/bhzLxNLFBXb6lz0DGZhtPoWQ+X235F6d5X4VHlgj3bcvhp2JHh1cOO7ZnVNdh+8s=",
            "bkeCaI86CXC5bItUGVib03ws8TaWw/rLDmfee3+J6LVUQI9Hx7BnO78KsYNH7raRpVhwOFsKo5trlgvno50+FiT9itYCAlSyKpIFPjCU+wjc7PIjpOTKKg==",
            11325,
            0,
            java.lang.Boolean.FALSE
         )
      },
      java.lang.Boolean.FALSE,
      0,
      0
   );
   /**
    * Both entries share the same first string and differ only in the second. The number 18278
    * closes the first entry's pair and opens the second's, with 0 at the outer ends.
    */
   private static final Table fourthTable = new Table(
      new String[]{"TbiNHb1wz7tv0L5iytC4FajeCewZDjkgwrulvStoGLw="},
      new TableEntry[]{
         new TableEntry(
            "+KPhKDACHWa0+w028W48YnNAWCuDyd8TnOako90x4lg=",
            "+KPhKDACHWYmN8878T6BuUkua2O9Uo1ktmKy+BlmG5F4xg792gGgjf5gMa6IU8Ldo+Xi3FFZyYA=",
            0,
            18278,
            java.lang.Boolean.FALSE
         ),
         new TableEntry(
            "+KPhKDACHWa0+w028W48YnNAWCuDyd8TnOako90x4lg=",
            "+KPhKDACHWa7A77gT/e5Z/uVOyRw+5I/OHIMXTAJ7mPAiLo4ytfwUCmB0uc1nhwutt0LNahg1dg=",
            18278,
            0,
            java.lang.Boolean.FALSE
         )
      },
      java.lang.Boolean.FALSE,
      0,
      0
   );
   /**
    * The only table with a single entry, again in two-string form.
    */
   private static final Table fifthTable = new Table(
      new String[]{"j7snvCiXO18/uGgxNPNFC2skkgZfXICD64210zl56KstIV7yh7gSZg=="},
      new TableEntry[]{
         new TableEntry("0bTgbRFXJCfHxpK4gvvD+PxrnbU3jxajsIFkDTB6wh3/etGtZxCUx5ueZ9Ev96mOL5aQTWvxXarhVkmxGDNhbIv2XMuVpeGU", "gGdTaERqd0YBGjc00LfcJGYnejDs5hchDmh17BG2+c8wnZGkNkhg60qgHs9PFrLC63KacPitATQPKEyIsSPobzmhcYPN67FXu46uuZVeevw=")
      },
      java.lang.Boolean.FALSE,
      0,
      0
   );
   /**
    * Static fields initialize in textual order, so this array must stay declared after the five
    * tables it lists. Moved above them, it would hold nulls. Position fixes the order callers see,
    * from the first table at index 0 to the fifth at index 4.
    */
   private static final Table[] tables = new Table[]{
      firstTable, secondTable, thirdTable, fourthTable, fifthTable
   };

   /**
    * Returns the shared static array itself rather than a copy. Each call therefore yields the
    * same object, and any write into it by a caller changes what every later caller receives.
    */
   @Override
   public final Table[] getTables() {
      return tables;
   }

   /**
    * Hands null to the TableSource constructor. The tables do not depend on the instance, since
    * they are static.
    */
   public StringTableRegistry() {
      super(null);
   }
}
