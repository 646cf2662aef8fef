/*
 * Computes mask penalty scores for a QR symbol matrix under four rules: same-colour runs, 2x2
 * blocks, finder-like patterns and dark/light balance. It also evaluates the eight mask
 * predicates. All methods are static, keep no state, and read ByteMatrix.getArray indexed
 * [row][column], counting a value of 1 as dark. totalPenalty adds only the run rule in both
 * directions, while the other rules are called separately. isRangeClear and isColumnRangeClear
 * serve finderPenalty and clamp their ranges, so cells outside the matrix count as clear.
 */
package app.qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * 掩码评分器：计算符号矩阵在掩码后的惩罚分数。
 * 包含：连续同色、2x2 块、特殊图形 (Finder) 以及颜色比例平衡性的评分。
 */
public final class MaskScorer {

  /**
   * 计算水平与垂直两个方向的连续色块惩罚分数之和。
   *
   * @param matrix 输入的符号矩阵
   * @return 两个方向的连续模块惩罚总分
   */
  public static int totalPenalty(ByteMatrix matrix) {
    return runPenalty(matrix, true) + runPenalty(matrix, false);
  }

  /**
   * 计算连续色块惩罚得分 (Rule 1: 连续 5 个或更多同色模块扣 3 分，每多一个再加 1 分)。
   *
   * @param matrix 符号矩阵
   * @param isHorizontal 检测方向：true 为水平方向，false 为垂直方向
   * @return 连续模块惩罚分数
   */
  public static int runPenalty(ByteMatrix matrix, boolean isHorizontal) {
    // Horizontal scans walk each row across its columns; vertical scans swap the bounds and walk
    // each column down its rows.
    int outerBound = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int innerFixedBound = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] grid = matrix.getArray();
    int penaltyScore = 0;

    for (int outerIdx = 0; outerIdx < outerBound; outerIdx++) {
      int currentChainLength = 0;
      // Since -1 matches no module, the first cell of each line always starts a new run of length
      // 1.
      byte prevValue = (byte) -1; // 上一个元素初始化为不合法状态 (-1 不在 0,1 中)
      for (int innerIdx = 0; innerIdx < innerFixedBound; innerIdx++) {
        // 根据行列方向动态获取当前元素
        byte activeValue = isHorizontal ? grid[outerIdx][innerIdx] : grid[innerIdx][outerIdx];
        if (activeValue == prevValue) {
          currentChainLength++;
        } else {
          // 当连续块中断或变色时
          if (currentChainLength >= 5) {
            // A run of n ≥ 5 scores n − 2, for example 7 equal modules give (7 − 5) + 3 = 5.
            penaltyScore += (currentChainLength - 5) + 3;
          }
          prevValue = activeValue;
          currentChainLength = 1;
        }
      }
      // 收尾遍历时，判断末尾连续块
      if (currentChainLength >= 5) {
        penaltyScore += (currentChainLength - 5) + 3;
      }
    }
    return penaltyScore;
  }

  /**
   * 计算 2x2 色块惩罚得分 (Rule 2: 每一个同色 2x2 区块扣 3 分)。
   *
   * @param matrix 符号矩阵
   * @return 2x2 色块惩罚分数
   */
  public static int blockPenalty(ByteMatrix matrix) {
    byte[][] grid = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int blockPenaltyScore = 0;

    for (int y = 0; y < height - 1; y++) {
      byte[] currentRow = grid[y];
      byte[] nextRow = grid[y + 1];
      for (int x = 0; x < width - 1; x++) {
        byte modTopLeft = currentRow[x];
        byte modTopRight = currentRow[x + 1];
        byte modBottomLeft = nextRow[x];
        byte modBottomRight = nextRow[x + 1];
        // 四个角点同色判定
        if (modTopLeft == modTopRight && modTopLeft == modBottomLeft && modTopLeft == modBottomRight) {
          blockPenaltyScore++;
        }
      }
    }
    return blockPenaltyScore * 3;
  }

  /**
   * 计算关键图形定位器惩罚得分 (Rule 3: 发现定位特征图形后每个扣 40 分)。
   * 匹配特征图形模式：[1,0,1,1,1,0,1] 且至少一侧相邻的 4 个模块内没有黑模块（越界部分不计）。
   *
   * @param matrix 符号矩阵
   * @return 定位特征匹配惩罚分数
   */
  public static int finderPenalty(ByteMatrix matrix) {
    byte[][] grid = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int finderPenaltyScore = 0;

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte[] currentRow = grid[y];
        // 匹配水平方向的 Finder 特征图形
        if (x + 6 < width
            && currentRow[x] == 1
            && currentRow[x + 1] == 0
            && currentRow[x + 2] == 1
            && currentRow[x + 3] == 1
            && currentRow[x + 4] == 1
            && currentRow[x + 5] == 0
            && currentRow[x + 6] == 1) {
          // Checks the four cells before the match, [x−4, x), or the four after it, [x+7, x+11);
          // at x = 0 the left range clamps to empty and counts as clear, so the match is scored.
          if (isRangeClear(currentRow, x - 4, x)
              || isRangeClear(currentRow, x + 7, x + 11)) {
            finderPenaltyScore++;
          }
        }
        // 匹配垂直方向的 Finder 特征图形
        if (y + 6 < height
            && grid[y][x] == 1
            && grid[y + 1][x] == 0
            && grid[y + 2][x] == 1
            && grid[y + 3][x] == 1
            && grid[y + 4][x] == 1
            && grid[y + 5][x] == 0
            && grid[y + 6][x] == 1) {
          if (isColumnRangeClear(grid, x, y - 4, y)
              || isColumnRangeClear(grid, x, y + 7, y + 11)) {
            finderPenaltyScore++;
          }
        }
      }
    }
    // Horizontal and vertical matches are counted separately, so one pattern found in both
    // directions adds 80.
    return finderPenaltyScore * 40;
  }

  /**
   * 计算黑白色块比例平衡惩罚分数 (Rule 4: 计算黑模块比例与 50% 的偏差百分比)。
   *
   * @param matrix 符号矩阵
   * @return 平衡度惩罚分数
   */
  public static int balancePenalty(ByteMatrix matrix) {
    byte[][] grid = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int darkModuleCount = 0;
    for (int y = 0; y < height; y++) {
      byte[] currentRow = grid[y];
      for (int x = 0; x < width; x++) {
        if (currentRow[x] == 1) {
          darkModuleCount++;
        }
      }
    }
    int totalModules = matrix.getHeight() * matrix.getWidth();
    // 黑模块比例每偏离 50% 满 5%，计 10 分（整数除法向下取整）
    int balanceMetric = Math.abs(darkModuleCount * 2 - totalModules);
    return (balanceMetric * 10 / totalModules) * 10;
  }

  /**
   * 判断当前掩码编号下该行列位置的模块是否需要翻转(Flip)。
   *
   * @param maskPattern 掩码图案编号 (0-7)
   * @param column 模块列坐标
   * @param row 模块行坐标
   * @return true 则该位置翻转
   */
  public static boolean isMaskBitSet(int maskPattern, int column, int row) {
    // The module flips when the pattern's expression is 0, for example pattern 0 flips cells where
    // row + column is even.
    int resultInt;
    switch (maskPattern) {
      case 0:
        resultInt = (row + column) % 2;
        break;
      case 1:
        resultInt = row % 2;
        break;
      case 2:
        resultInt = column % 3;
        break;
      case 3:
        resultInt = (row + column) % 3;
        break;
      case 4:
        resultInt = ((row / 2) + (column / 3)) % 2;
        break;
      case 5:
        int multResult = row * column;
        // Zero only when the product is both even and a multiple of 3, for example row 2, column 3
        // gives 6, so (0 + 0) is 0 and the module flips.
        resultInt = (multResult & 1) + (multResult % 3);
        break;
      case 6:
        int prodResult = row * column;
        // Row 1, column 1 gives (1 + 1) & 1 = 0, so the module flips even though neither term is
        // zero.
        resultInt = ((prodResult & 1) + (prodResult % 3)) & 1;
        break;
      case 7:
        resultInt = (((row * column % 3) + ((row + column) & 1)) & 1);
        break;
      default:
        // Only pattern numbers 0 to 7 are accepted.
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return resultInt == 0;
  }

  /**
   * 判断平面数组下标范围内的值是否均不为 1。
   *
   * @param bits 模块数组
   * @param start 起始下标
   * @param end 截止下标
   * @return 是否清晰不含黑模块
   */
  public static boolean isRangeClear(byte[] bits, int start, int end) {
    // The end is exclusive, and a range that lies fully outside the row leaves the loop empty and
    // returns true.
    int clampedStart = Math.max(start, 0);
    int clampedEnd = Math.min(end, bits.length);
    for (int i = clampedStart; i < clampedEnd; i++) {
      if (bits[i] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * 判断垂直列坐标范围内的模块是否均不为 1。
   *
   * @param grid 模块矩阵
   * @param col 列坐标
   * @param start 起始行
   * @param end 终止行
   * @return 是否清晰不含黑模块
   */
  public static boolean isColumnRangeClear(
      byte[][] grid, int col, int start, int end) {
    // The row range is clamped to the grid height like isRangeClear, and the column index is
    // assumed to be in bounds.
    int clampedStart = Math.max(start, 0);
    int clampedEnd = Math.min(end, grid.length);
    for (int i = clampedStart; i < clampedEnd; i++) {
      if (grid[i][col] == 1) {
        return false;
      }
    }
    return true;
  }
}
