/*
 * Holds static key values. keysByVersion groups 16-byte keys into rows of one to three entries.
 * defaultKey is a single 16-byte value that Scp02Channel passes as all three keys of INITIALIZE
 * UPDATE.
 */
package team.sls.gp.command;

import team.sls.ByteString;

public class DefaultKeys {

  static public ByteString[][] keysByVersion = {
      {ByteString.fromHex("404142434445464748494a4b4c4d4e4f"),
       ByteString.fromHex("404142434445464748494a4b4c4d4e4f"),
       ByteString.fromHex("404142434445464748494a4b4c4d4e4f")},
      {ByteString.fromHex("00112233445566778899AABBCCDDEEFF")},
      {ByteString.fromHex("01010101010101010101010101010101")},
      {ByteString.fromHex("47454D5850524553534F53414D504C45")},
      {ByteString.fromHex("FE26675E61405D9E8326C7AD8343086E")},
      {ByteString.fromHex("303132333435363738393A3B3C3D3E3F"),
       ByteString.fromHex("404142434445464748494a4b4c4d4e4f")}
  };

  static public final ByteString defaultKey = ByteString.fromHex("404142434445464748494a4b4c4d4e4f");
}
